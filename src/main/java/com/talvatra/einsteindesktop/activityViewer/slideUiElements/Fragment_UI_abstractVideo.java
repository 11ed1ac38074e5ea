/*
 * Base for video slide fragments. It holds the autoplay argument key, an optional external
 * listener told when a video starts, and the Parcelable video properties. The properties carry a
 * file path, a YouTube id and a delete-after-use flag. setFilePath with the flag set also records
 * the path in the class-wide allFilePath list. getAllFilePath returns that list from every
 * properties object, and it is what Fragment_UI_Video.deleteLocalFileIfNeeded walks.
 */
package com.talvatra.einsteindesktop.activityViewer.slideUiElements;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public abstract class Fragment_UI_abstractVideo extends Fragment_UI_Element_Ancestor {
    public static final String bundleKey_autoPlay = "bundleKey_autoPlay";
    /**
     * One list shared by all properties objects. setFilePath adds to it, and nothing shown removes
     * from it.
     */
    public static ArrayList<String> allFilePath = new ArrayList<String>();
    private IVideosManagement  mListener;

    public void setVideosManagementEventsListener(IVideosManagement listener){
        mListener = listener;
    }

    protected boolean hasVideosManagementListener(){
        return (mListener != null);
    }

    protected IVideosManagement getVideosManagementListener(){
        return mListener;
    }

    public interface IVideosManagement {
        /**
         * Fragment_UI_Video calls this from prepareVideoFragToPlay with itself as caller, before
         * the other videos are paused.
         */
        void onVideoInitiated(Fragment_UI_abstractVideo caller);
        void onVideoEnded(Fragment_UI_abstractVideo caller);
    }

    protected interface IinternalVideosManagement{
        void otherVideoStartedPlaying();
    }

    public abstract int getElementId();


    public static class UI_Element_VideoView_Properties extends UI_Element_Properties implements Parcelable {

        private String  filePath;
        private boolean isDeleteFileAfterUsage;
        private String  youtubeId;
        public UI_Element_VideoView_Properties(){}

        private UI_Element_VideoView_Properties(Parcel in){
            readFromParcel(in);
        }

        /**
         * Fields are read in the order writeToParcel writes them: filePath, youtubeId, then the
         * flag as an int where 1 means true. allFilePath is not parceled, so a copy rebuilt from a
         * Parcel adds nothing to the list.
         */
        public void readFromParcel(Parcel source){
            filePath = source.readString();
            youtubeId = source.readString();
            this.isDeleteFileAfterUsage = source.readInt() != 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(filePath);
            dest.writeString(youtubeId);
            dest.writeInt(isDeleteFileAfterUsage ? 1 : 0);
        }

        public static final Creator<UI_Element_VideoView_Properties> CREATOR = new Parcelable.Creator<UI_Element_VideoView_Properties>() {
            @Override
            public UI_Element_VideoView_Properties createFromParcel(Parcel source) {
                return new UI_Element_VideoView_Properties(source);
            }

            @Override
            public UI_Element_VideoView_Properties[] newArray(int size) {
                return new UI_Element_VideoView_Properties[size];
            }
        };

        public String getFilePath() {
            return filePath;
        }

        public ArrayList<String> getAllFilePath() {
            return allFilePath;
        }

        /**
         * setFilePath("/a.mp4", true) adds "/a.mp4" to the shared list. Calling it twice adds the
         * path twice, and a false flag adds nothing.
         */
        public void setFilePath(String filePath,boolean isDeleteFileAfterUsage) {
            if(isDeleteFileAfterUsage){
                allFilePath.add(filePath);
            }
            this.filePath = filePath;
            this.isDeleteFileAfterUsage = isDeleteFileAfterUsage;
        }

        public boolean getIsDeleteFileAfterUsage(){
            return isDeleteFileAfterUsage;
        }

        public boolean isYoutubeVideo(){
            // A null or empty id counts as not a YouTube video.
            return (youtubeId != null && !youtubeId.isEmpty());
        }

        public String getYoutubeId(){
            return youtubeId;
        }

        public void setYoutubeId(String id){
            youtubeId = id;
        }

    }
}
