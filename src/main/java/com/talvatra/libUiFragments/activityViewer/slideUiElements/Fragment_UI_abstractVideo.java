/*
 * Common base for the local-file and YouTube slide video fragments. It defines the bundle key both
 * use for autoplay and the internal callback through which one instance stops another. It also
 * holds one optional external listener that is told when a video is initiated or ended. The nested
 * Parcelable properties carry the video's file path and YouTube id between an argument bundle and
 * the fragment.
 */
package com.talvatra.libUiFragments.activityViewer.slideUiElements;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class Fragment_UI_abstractVideo extends Fragment_UI_Element_Ancestor {

    /**
     * Read with getBoolean in both subclasses' onCreateView; an absent key reads as false.
     */
    public static final String bundleKey_autoPlay = "bundleKey_autoPlay";

    /**
     * Implemented by each subclass so an instance starting playback can stop its siblings of the
     * same class.
     */
    protected interface IinternalVideosManagement {
        public void otherVideoStartedPlaying();
    }

    /**
     * A single listener; each set replaces the previous one, and null is allowed, which is why
     * callers check hasVideosManagementListener first.
     */
    private IVideosManagement mListener;

    public interface IVideosManagement {
        void onVideoInitiated(Fragment_UI_abstractVideo fragVideo);
        void onVideoEnded(Fragment_UI_abstractVideo fragVideo);
    }

    public void setVideosManagementEventsListener(IVideosManagement listener) {
        mListener = listener;
    }

    protected boolean hasVideosManagementListener() {
        return mListener != null;
    }

    protected IVideosManagement getVideosManagementListener() {
        return mListener;
    }

    /**
     * Both subclasses return the id from their properties object.
     */
    public abstract int getElementId();



    /**
     * Only filePath and youtubeId pass through the parcel. writeToParcel and readFromParcel handle
     * exactly these two strings.
     */
    public static class UI_Element_VideoView_Properties extends UI_Element_Properties implements Parcelable
    {
        private String filePath;
        private String youtubeId;

        public UI_Element_VideoView_Properties()
        {
            super();
        }


        //########################  To support the interface Parcelable  #########################
        private UI_Element_VideoView_Properties(Parcel in) {
            readFromParcel(in);
        }

        /**
         * Must read in the same order writeToParcel writes: filePath first, then youtubeId.
         */
        public void readFromParcel(Parcel in) {
            this.filePath = in.readString();
            this.youtubeId = in.readString();
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString( this.filePath );
            dest.writeString( this.youtubeId );
        }

        /*
        * this is used to regenerate your object.
        * All Parcelables must have a CREATOR that implements these two methods
        */
        public static final Parcelable.Creator<UI_Element_VideoView_Properties> CREATOR =
                new Parcelable.Creator<UI_Element_VideoView_Properties>()
                {
                    public UI_Element_VideoView_Properties createFromParcel(Parcel in) {
                        return new UI_Element_VideoView_Properties(in);
                    }

                    public UI_Element_VideoView_Properties[] newArray(int size) {
                        return new UI_Element_VideoView_Properties[size];
                    }
                };

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        /**
         * true for any non-empty id, e.g. "abc" gives true and "" gives false.
         */
        public boolean isYoutubeVideo(){
            return youtubeId.isEmpty() ? false:true;
        }

        public String getYoutubeId() {
            return youtubeId;
        }

        public void setYoutubeId(String youtubeId) {
            this.youtubeId = youtubeId;
        }
    }
}
