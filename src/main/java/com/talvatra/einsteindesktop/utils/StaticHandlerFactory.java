/*
 * Builds Handlers that forward messages to an IStaticHandler held only through a weak reference,
 * so a pending message does not keep that target reachable. A message is dropped when the target
 * has been collected or when blocking is switched on.
 */
package com.talvatra.einsteindesktop.utils;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class StaticHandlerFactory {
    public interface IStaticHandler { public void handleMessage(Message msg); }

    public static StaticHandler create(IStaticHandler handler) {
        return new StaticHandler(handler);
    }

    public static class StaticHandler extends Handler {
        WeakReference<IStaticHandler> weakRef;
        private volatile boolean mBlockAllMsgs = false;

        private StaticHandler(IStaticHandler handler) {
            this.weakRef = new WeakReference<IStaticHandler>(handler);
        }

        /** While set, arriving messages are dropped. */
        public void setBlockAllMsgs(boolean blockAllMsgs)
        {
            mBlockAllMsgs = blockAllMsgs;
        }

        @Override
        public void handleMessage(Message msg)
        {
            IStaticHandler target = weakRef.get();
            // Checked on every delivery, so blocking also drops messages that were already queued.
            if (!mBlockAllMsgs && target != null)
            {
                target.handleMessage(msg);
            }
        }
    }
}
