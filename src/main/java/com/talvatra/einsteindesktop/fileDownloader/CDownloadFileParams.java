/*
 * Describes one file to download and its progress, carries it between components as a Parcelable,
 * and orders files for a download queue. Equality and hash code depend on the download URL alone,
 * so two entries with the same URL count as one in collections. Ordering uses three keys in turn:
 * effective priority, then a type category, then bytes left for archive types or id for icon
 * types. The parcel holds only part of the state, written and read in one fixed order.
 */
package com.talvatra.einsteindesktop.fileDownloader;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvatra.einsteindesktop.utils.EN_fileTypes;

public class CDownloadFileParams  implements Parcelable, Comparable<CDownloadFileParams> {

    /**
     * handlerParams, packageId, isEndedSuccessfully and isTopPriority are not written to the
     * parcel, so a copy created from a parcel has them null or false.
     */
    private CDownloadHandlerParams handlerParams;
    private String downloadUrl;
    private String fileNameAfterDownload;
    private boolean unzipAfterDownload = false;
    private boolean forceDownloadFromScratch;
    private String filePathOnSdCard = null;
    private long fileExpectedSize = 0;
    private long totalBytesDownloaded = 0;
    private boolean isEndedSuccessfully;
    private boolean isDownloading;
    private EN_fileTypes mFileType;
    /**
     * Tie-break in compareTo for icon types, smaller id first.
     */
    private int id;
    private String packageId;
    private int mPriority;
    /**
     * When set, getPriority reports 0 whatever mPriority holds.
     */
    private boolean isTopPriority = false;
    private long lastModDateOnDownloadServer;


    public CDownloadFileParams(int id,
                               String packageId,
                               CDownloadHandlerParams handlerParams,
                               int priority,
                               String downloadUrl,
                               String filePathOnSdCard,
                               String fileNameAfterDownload,
                               long fileExpectedSize,
                               EN_fileTypes fileType,
                               long totalBytesAlreadyDownloaded) {
        // Fields not taken here keep their defaults: not downloading, not ended, no forced
        // restart, no unzip, top priority off, last-modified date 0.
        this.id = id;
        this.packageId = packageId;
        this.setHandlerParams(handlerParams);
        this.setDownloadUrl(downloadUrl);
        this.setFileNameAfterDownload(fileNameAfterDownload);
        this.setFileExpectedSize(fileExpectedSize);
        this.filePathOnSdCard = filePathOnSdCard;
        this.mFileType = fileType;
        this.mPriority = priority;
        this.setTotalBytesDownloaded(totalBytesAlreadyDownloaded);

    }

    final void setIsDownloadEndedSuccessfully(boolean isSuccessful) {
        this.isEndedSuccessfully = isSuccessful;
    }

    public final boolean isDownloadEndedSuccessfully() {
        return isEndedSuccessfully;
    }

    /**
     * Expected size minus bytes received so far, e.g. 5000 expected and 1200 received gives 3800;
     * with the expected size left at 0 the result is negative.
     */
    public long leftToDownload() {
        return getFileExpectedSize() - totalBytesDownloaded;
    }

    /**
     * Only the URL decides equality, matching hashCode below; priority, id and progress are
     * ignored.
     */
    public boolean equals(Object obj) {

        if(obj instanceof CDownloadFileParams)
            return this.getDownloadUrl().equals(((CDownloadFileParams) obj).getDownloadUrl());

        return false;
    }

    @Override
    public int hashCode() {
        return getDownloadUrl() == null ? 0 : getDownloadUrl().hashCode();
    }

    public String getFileUrl() {
        return getDownloadUrl();
    }

    public long getFileExpectedSize() {
        return fileExpectedSize;
    }

    public long getTotalBytesDownloaded() { return totalBytesDownloaded; }
    void setTotalBytesDownloaded(long totalBytesDownloaded) {this.totalBytesDownloaded = totalBytesDownloaded;}


    /*--------------  Parcelable overrides: ------------------------------*/

    private CDownloadFileParams(Parcel in){
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // readFromParcel reads these values in exactly this order and type, so a field added here
        // has to be added there at the same position.
        parcel.writeInt(id);
        parcel.writeByte((byte) (unzipAfterDownload ? 1 : 0));     //if myBool==true, byte==1
        parcel.writeString(getDownloadUrl());
        parcel.writeString(getFileNameAfterDownload());
        parcel.writeString(filePathOnSdCard);
        parcel.writeLong(this.getFileExpectedSize());
        parcel.writeLong(this.totalBytesDownloaded);
        parcel.writeByte((byte) (isDownloading ? 1 : 0) );
        parcel.writeSerializable(mFileType);
        parcel.writeByte((byte) ( forceDownloadFromScratch ? 1 : 0) );
        parcel.writeInt(mPriority);
        parcel.writeLong(lastModDateOnDownloadServer);
    }


    /**
     * Mirror of writeToParcel. The first flag comes back true for any nonzero byte and the later
     * ones only for 1; both match the 1 or 0 that writeToParcel writes.
     */
    public void readFromParcel(Parcel in){
        id = in.readInt();
        unzipAfterDownload = in.readByte() != 0;         //myBool == true if byte != 0
        setDownloadUrl(in.readString());
        setFileNameAfterDownload(in.readString());
        filePathOnSdCard = in.readString();
        setFileExpectedSize(in.readLong());
        totalBytesDownloaded = in.readLong();
        isDownloading = in.readByte() == 1 ? true: false;
        mFileType=(EN_fileTypes)in.readSerializable();
        forceDownloadFromScratch = in.readByte() == 1 ? true: false;
        mPriority = in.readInt();
        lastModDateOnDownloadServer = in.readLong();
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    public void setDownloading(boolean downloading) {
        isDownloading = downloading;
    }

    public EN_fileTypes getFileType() {
        return mFileType;
    }

    @Override
    public int compareTo(CDownloadFileParams another) {


        // Smaller effective priority sorts first, e.g. 2 against 5 gives -3; a top-priority entry
        // counts as 0.
        int toReturn = getPriority() - another.getPriority();
        if (toReturn != 0)
            return toReturn;

        // At equal priority, types outside both groups (category 0) come first, then archives (1),
        // then icons (2).
        toReturn = fileCategory(mFileType) - fileCategory(another.mFileType);
        if (toReturn != 0)
            return toReturn;

        // Both sides share a category here, so this side's type picks the tie-break for both:
        // archives with fewer bytes left first, e.g. 400 against 1000 gives -600; icons by
        // ascending id; other types stay equal at 0.
        switch (mFileType) {
            case en_activityResourcesArchive:
            case en_activityFormationFile:
            case en_activityGalleryImagesArchive:
                toReturn = (int) (leftToDownload() - another.leftToDownload());
                break;
            case en_activityIcon:
            case en_activityNavIcon:
            case en_topicNavIcon:
            case en_topicsIcon:
                // compare id's of images
                toReturn = (id - another.id);
                break;
        }

        return toReturn;
    }

    /**
     * Maps a type to its ordering group; null and any type not listed land in group 0.
     */
    private static int fileCategory(EN_fileTypes type) {
        if (type == null)
            return 0;
        switch (type) {
            case en_activityResourcesArchive:
            case en_activityFormationFile:
            case en_activityGalleryImagesArchive:
                return 1;
            case en_activityIcon:
            case en_activityNavIcon:
            case en_topicNavIcon:
            case en_topicsIcon:
                return 2;
            default:
                return 0;
        }
    }

    public int getId() {
        return id;
    }

    /**
     * Effective priority used by compareTo here and by the package ordering in
     * CDownloadPackageParams.
     */
    public int getPriority() {

        if (isTopPriority)
            return 0;
        else
            return mPriority;
    }

    public long getLastModOnDownloadServer() {
        return lastModDateOnDownloadServer;
    }

    public void setLastModDateOnDownloadServer(long lastModsrv) {
        lastModDateOnDownloadServer = lastModsrv;
    }

    public String getPackageId() {
        return packageId;
    }

    /**
     * Parcelable factory; builds each instance through the private Parcel constructor, which fills
     * the parceled fields via readFromParcel.
     */
    public static final Creator<CDownloadFileParams> CREATOR = new Creator<CDownloadFileParams>() {
        @Override
        public CDownloadFileParams createFromParcel(Parcel in) {
            return new CDownloadFileParams(in);
        }

        @Override
        public CDownloadFileParams[] newArray(int size) {
            return new CDownloadFileParams[size];
        }
    };

    public void setFileExpectedSize(long fileExpectedSize) {
        this.fileExpectedSize = fileExpectedSize;
    }

    void setTopPriority(boolean isPriority) {
        isTopPriority = isPriority;
    }




    boolean isForceDownloadFromScratch() {
        return forceDownloadFromScratch;
    }

    void setForceDownloadFromScratch(boolean forceDownloadFromScratch) {
        this.forceDownloadFromScratch = forceDownloadFromScratch;
    }

    String getFilePathOnSdCard() {
        return filePathOnSdCard;
    }

    CDownloadHandlerParams getHandlerParams() {
        return handlerParams;
    }

    void setHandlerParams(CDownloadHandlerParams handlerParams) {
        this.handlerParams = handlerParams;
    }

    String getDownloadUrl() {
        return downloadUrl;
    }

    void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }


    String getFileNameAfterDownload() {
        return fileNameAfterDownload;
    }

    void setFileNameAfterDownload(String fileNameAfterDownload) {
        this.fileNameAfterDownload = fileNameAfterDownload;
    }
}
