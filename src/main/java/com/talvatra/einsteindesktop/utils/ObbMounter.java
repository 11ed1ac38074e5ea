/*
 * A singleton that mounts and unmounts OBB files through Android's StorageManager and reports each
 * outcome as a Message to a Handler the caller supplies. Each request creates an ObbProps holding
 * the handler, the reply codes, the file name and, once mounted, the mount path. These are stored
 * in obbMap under the file name ending in ".obb". The asynchronous StorageManager callbacks give a
 * full path, so the directory is stripped to find the matching entry. Callback results pass
 * through the internal mHandler into handleMessage, which forwards them to the caller. Early
 * failures go to the caller's handler directly, and getObbContentPath answers from the map.
 */
package com.talvatra.einsteindesktop.utils;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ObbMounter implements StaticHandlerFactory.IStaticHandler
{
    /**
     * Internal codes, used only between sendMsg_obbMounted/sendMsg_obbUnmounted and handleMessage;
     * callers receive their own reply codes instead.
     */
    final static int MSG_OBB_MOUNTED = 1;
    final static int MSG_OBB_UNMOUNTED = 2;
    /**
     * Created with this instance as its IStaticHandler; the MSG_OBB_* messages posted to it come
     * back to handleMessage.
     */
    final private StaticHandlerFactory.StaticHandler mHandler = StaticHandlerFactory.create(this);
    private static ObbMounter m_instance = null;
    private final String EXTENSION_OBB = ".obb";
    /**
     * Keyed by file name including the ".obb" suffix; the value is the props of the latest mount
     * or unmount request for that name.
     */
    private HashMap<String, ObbProps> obbMap;
    // ----------------------------------------------------------------------
    private ObbMounter()
    {
        obbMap = new HashMap<String, ObbProps>();
    }

    // ----------------------------------------------------------------------
    public static ObbMounter getInstance()
    {
        if (m_instance == null)
        {
            m_instance = new ObbMounter();
        }

        return m_instance;
    }

    // ----------------------------------------------------------------------
    public static void release(Context context)
    {
        // Requires getInstance to have been called first; it unmounts every tracked OBB with no
        // exclusion, and the next getInstance starts with an empty map.
        m_instance.unmountAll(context, null);
        m_instance = null;
    }

    // ----------------------------------------------------------------------
    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
    }

    // ----------------------------------------------------------------------
    @Override
    public void handleMessage(Message message)
    {
        // obj is always the ObbProps attached by sendMsg_obbMounted or sendMsg_obbUnmounted.
        ObbProps obbProps = (ObbProps) message.obj;
        {
            switch (message.what)
            {
                case MSG_OBB_MOUNTED:
                {
                    if (obbProps != null)
                    {
                        // Forwards to the caller's handler under the caller's mount reply code,
                        // carrying the success flag stored on the props.
                        sendExternalMsgAccordingToProps(obbProps, obbProps.msgReplyCode_mountFinished, obbProps.isSuccessful);
                    }
                }
                break;
                case MSG_OBB_UNMOUNTED:
                {
                    if (obbProps != null)
                    {
                        sendExternalMsgAccordingToProps(obbProps, obbProps.msgReplyCode_unmountFinished, obbProps.isSuccessful);
                    }
                }
                break;
            }
        }
    }

    // ----------------------------------------------------------------------
    public String getObbContentPath(String obbFileName)
    {
        String key = null;
        if (obbFileName == null)
        {
            return null;
        }
        else
        {
            // Accepts names with or without the suffix: "data" and "data.obb" both look up
            // "data.obb".
            key = obbFileName.endsWith(EXTENSION_OBB) ? obbFileName : obbFileName + EXTENSION_OBB;
        }

        ObbProps obbProps = obbMap.get(key);
        if (obbProps == null)
        {
            return null;
        }
        else
        {
            // Null until a mount has completed for this name.
            return obbProps.obbMountedPath;
        }
    }

    // ----------------------------------------------------------------------
    public synchronized void unmountObb(final Context context, String obbFileName, Handler handler, int what)
    {
        // The single reply code is used for both reply fields, so the caller gets it for the
        // unmount result.
        final ObbProps obbProps = new ObbProps(handler, what, what, obbFileName);
        if (context == null)
        {
            // Without a Context no StorageManager is available, so failure is reported at once on
            // the caller's thread.
            sendExternalMsgAccordingToProps(obbProps, obbProps.msgReplyCode_unmountFinished, false);
            return;
        }

        final String extState = Environment.getExternalStorageState();
        // External storage must be in the MEDIA_MOUNTED state; any other state is reported as
        // failure.
        if (!extState.equals(Environment.MEDIA_MOUNTED))
        {
            sendExternalMsgAccordingToProps(obbProps, obbProps.msgReplyCode_unmountFinished, false);
            return;
        }

        // The name is normalized so the map key and the stored name both end in ".obb".
        if (!obbFileName.endsWith(EXTENSION_OBB))
        {
            obbFileName += EXTENSION_OBB;
            obbProps.setObbName(obbFileName);
        }

        //put in obbMap first
        obbMap.put(obbFileName, obbProps);

        //eval en_fileType
        EN_fileTypes fileType = EN_fileTypes.en_activityResourcesArchive;
        // Resolves the name to the file path StorageManager uses, always treating it as an
        // activity resources archive.
        String filename = Utils.getFileNameBasedOnType(context, obbFileName, fileType);

        final StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (storageManager.isObbMounted(filename))
        {
            // force is true, so the unmount proceeds even while the contents are in use.
            storageManager.unmountObb(filename, true, new OnObbStateChangeListener()
            {
                @Override
                public void onObbStateChange(String path, int state)
                {
                    super.onObbStateChange(path, state);

                    // Only UNMOUNTED is reported; any other state sends nothing to the caller and
                    // leaves the entry in obbMap.
                    if (state == OnObbStateChangeListener.UNMOUNTED)
                    {
                        // strip the directory to get the obb file name
                        String discardedPath = Utils.discardPath(path);
                        // The callback gives a full path, so the directory is stripped to recover
                        // the map key, and the entry is removed.
                        ObbProps obbProps = obbMap.remove(discardedPath);

                        sendMsg_obbUnmounted(obbProps, true);

                    }

                }
            });
        }
        else
        {
            // not mounted: report the unmount as done
            sendMsg_obbUnmounted(obbProps, true);
            // The entry put into obbMap above stays there on this path, since only the callback
            // removes entries.
            return;
        }
    }

    // ----------------------------------------------------------------------
    private void unmountAll(Context context, ObbProps exclusionObbProps)
    {
        // unmountObb puts each entry back under its existing key, which replaces the value without
        // a structural change, so this iteration is not disturbed.
        Iterator<Map.Entry<String, ObbProps>> it = obbMap.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<String, ObbProps> pairs = it.next();
            ObbProps obbProps = pairs.getValue();

            if (exclusionObbProps != null)
            {
                String exclusionName = exclusionObbProps.getObbName();
                // The exclusion comes straight from mountObb before its name is normalized, so
                // "data" must become "data.obb" to match the stored names.
                if (exclusionName != null && !exclusionName.endsWith(EXTENSION_OBB))
                {
                    exclusionName += EXTENSION_OBB;
                }
                if (obbProps.getObbName().equals(exclusionName) == false)
                {
                    // Each unmount reuses the caller handler and unmount reply code recorded when
                    // that OBB was tracked.
                    unmountObb(context, obbProps.obbFileName, obbProps.handler, obbProps.msgReplyCode_unmountFinished);
                }
            }
            else
            {
                unmountObb(context, obbProps.obbFileName, obbProps.handler, obbProps.msgReplyCode_unmountFinished);
            }
        }
    }

    // ----------------------------------------------------------------------
    public synchronized void mountObb(final Context context, String obbFileName, Handler handler, int mountMsgReplyCode, int unmountMsgReplyCode, boolean unmountPrevious)
    {
        final ObbProps obbProps = new ObbProps(handler, mountMsgReplyCode, unmountMsgReplyCode, obbFileName);

        // This runs before the Context check, so with a null Context every tracked OBB also gets a
        // failed unmount reply.
        if (unmountPrevious)
        {
            unmountAll(context, obbProps);
        }

        if (context == null)
        {
            sendExternalMsgAccordingToProps(obbProps, obbProps.msgReplyCode_mountFinished, false);
            return;
        }

        final String extState = Environment.getExternalStorageState();
        if (!extState.equals(Environment.MEDIA_MOUNTED))
        {
            sendExternalMsgAccordingToProps(obbProps, obbProps.msgReplyCode_mountFinished, false);
            return;
        }

        if (!obbFileName.endsWith(EXTENSION_OBB))
        {
            obbFileName += EXTENSION_OBB;
            obbProps.setObbName(obbFileName);
        }
        //eval en_fileType
        EN_fileTypes fileType = EN_fileTypes.en_activityResourcesArchive;
        String filename = Utils.getFileNameBasedOnType(context, obbFileName, fileType);

        File obbFile = new File(filename);
        // A missing file is reported as failure before it is ever added to obbMap.
        if (obbFile.exists() == false)
        {
            sendExternalMsgAccordingToProps(obbProps, obbProps.msgReplyCode_mountFinished, false);
            return;
        }
        //put in obbMap first
        obbMap.put(obbFileName, obbProps);

        final StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

        //check first if not already mounted
        if (storageManager.isObbMounted(filename))
        {
            // An OBB that is already mounted is not mounted again; its existing mount path is
            // recorded and success is reported.
            obbProps.obbMountedPath = storageManager.getMountedObbPath(filename);
            sendMsg_obbMounted(obbProps, true);
            return;
        }

        // A null key mounts the OBB as an unencrypted image.
        storageManager.mountObb(filename, null, new OnObbStateChangeListener()
        {
            @Override
            public void onObbStateChange(String path, int state)
            {
                super.onObbStateChange(path, state);
                // strip the directory to get the obb file name
                String discardedPath = Utils.discardPath(path);
                // The map is looked up by the bare file name; a callback for a name no longer
                // tracked is ignored.
                ObbProps obbProps = obbMap.get(discardedPath);
                if (obbProps != null)
                {
                    if (state == OnObbStateChangeListener.MOUNTED)
                    {
                        // The mount path must be queried with the full path from the callback and
                        // stored before the success message goes out.
                        obbProps.obbMountedPath = ((StorageManager) context.getSystemService(Context.STORAGE_SERVICE)).getMountedObbPath(path);
                        sendMsg_obbMounted(obbProps, true);
                    }
                    else
                    {
                        // Any state other than MOUNTED is reported straight to the caller as
                        // failure, and the entry stays in obbMap.
                        sendExternalMsgAccordingToProps(obbProps, obbProps.msgReplyCode_mountFinished, false);
                    }
                }

            }
        });
    }

    // ----------------------------------------------------------------------
    private void sendMsg_obbMounted(ObbProps obbProps, boolean success)
    {
        // The flag travels on the props object and is read back in handleMessage when the reply is
        // forwarded.
        obbProps.isSuccessful = success;

        Message message = Message.obtain();
        message.what = MSG_OBB_MOUNTED;
        message.obj = obbProps;
        mHandler.sendMessage(message);
    }

    // ----------------------------------------------------------------------
    private void sendMsg_obbUnmounted(ObbProps obbProps, boolean success)
    {
        obbProps.isSuccessful = success;

        Message message = Message.obtain();
        message.what = MSG_OBB_UNMOUNTED;
        message.obj = obbProps;
        mHandler.sendMessage(message);
    }

    // ----------------------------------------------------------------------
    private void sendExternalMsgAccordingToProps(ObbProps obbProps, int what, boolean success)
    {
        obbProps.isSuccessful = success;
        // A null handler means the request gets no reply at all.
        if (obbProps.handler != null)
        {
            Message message = Message.obtain();
            message.what = what;
            message.obj = obbProps;
            // The props are attached as obj so the receiver can read isSuccessful, the name and
            // the mounted path.
            obbProps.handler.sendMessage(message);
        }
    }

    //----------------------------------------------------------------------
    public class ObbProps
    {
        // ----------------------------------------------------------------------
        private Handler handler;
        /**
         * Used as Message.what on replies to the caller's handler for mount and for unmount
         * results.
         */
        private int msgReplyCode_mountFinished;
        private int msgReplyCode_unmountFinished;
        private String obbFileName;
        /**
         * Set only once StorageManager reports the image mounted, or when it was already mounted.
         */
        private String obbMountedPath = null;
        /**
         * Overwritten just before each reply is sent.
         */
        private boolean isSuccessful = false;

        // ----------------------------------------------------------------------
        ObbProps(Handler handler, int msgReplyCode_mountFinished,
                 int msgReplyCode_unmountFinished, String obbFileName)
        {
            super();
            this.handler = handler;
            this.msgReplyCode_mountFinished = msgReplyCode_mountFinished;
            this.msgReplyCode_unmountFinished = msgReplyCode_unmountFinished;
            this.obbFileName = obbFileName;
        }

        // ----------------------------------------------------------------------
        public void setHandler(Handler handler)
        {
            this.handler = handler;
        }

        // ----------------------------------------------------------------------
        public boolean isSuccessful()
        {
            return isSuccessful;
        }

        // ----------------------------------------------------------------------
        public String getObbName()
        {
            return obbFileName;
        }

        // ----------------------------------------------------------------------
        public String getObbMountedPath()
        {
            return obbMountedPath;
        }

        // ----------------------------------------------------------------------
        void setObbName(String obbFileName)
        {
            // Used to record the ".obb"-suffixed name after normalization.
            this.obbFileName = obbFileName;
        }
    }

}
