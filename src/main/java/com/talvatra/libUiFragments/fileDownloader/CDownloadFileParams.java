package com.talvatra.libUiFragments.fileDownloader;

import android.os.Parcel;
import android.os.Parcelable;

import com.albeBex.EN_fileTypes;

/**
 * this is a class that contains the parameters that the {@link CDownloaderThread}
 * needs in order to download a file
 */
//--------------------  CDownloadFileParams class  ---------------------------------------
public class CDownloadFileParams implements Parcelable, Comparable<CDownloadFileParams>
{
    private String						 	 filePathOnSdCard;
    private long			 			 	 totalBytesDownloaded;
    private EN_fileTypes 					 mFileType;
    private int 							 mPriority;
    private boolean							 isDownloading;
    /**
     * Defaults to false and is parcelled, but no constructor argument sets it.
     */
    boolean								 unzipAfterDownload = false;
    private boolean							 forceDownloadFromScratch;
    private boolean						     isEndedSuccessfully;
    private boolean				 		     isHighPriority = false;
    private long							 lastModOnDownloadServer = 0;
    private int								 id;

    String 						 downloadUrl;
    String 						 fileNameAfterDownload;
    long 			 			 fileExpectedSize = 0;

    CDownloadHandlerParams handlerParams;

    /**
     * CTOR
     */
    public CDownloadFileParams(int    				    	id,
                               CDownloadHandlerParams       handlerParams,
                               int               			mPriority, 
                               String               		downloadUrl,
                               String            			filePathOnSdCard,
                               String                 		fileNameAfterDownload,
                               long       					fileExpectedSize,
                               EN_fileTypes      			fileType,
                               long         			    totalBytesDownloaded)
    {
        super();

        this.id 					    = id;
        this.handlerParams    		   = handlerParams;
        this.downloadUrl 		   	   = downloadUrl;
        this.fileNameAfterDownload     = fileNameAfterDownload;
        this.fileExpectedSize 		   = fileExpectedSize;
        this.filePathOnSdCard		   = filePathOnSdCard;
        this.mFileType				   = fileType;
        this.mPriority				   = mPriority;
        // The starting count lets a download resume from bytes already on disk.
        setTotalBytesDownloaded(totalBytesDownloaded);
    }

    /**
     * 	constructor for parcleable
     * @param in the {@link Parcelable} object
     */
    private CDownloadFileParams(Parcel in)
    {
        // Every field comes from the parcel, in the order writeToParcel wrote them.
        readFromParcel(in);
    }

    /**indicates if the client wants to download from scratch
     * regardless if a file exists or not.
     * @return
     */
    boolean isForceDownloadFromScratch()
    {
        return forceDownloadFromScratch;
    }

    /**
     * if a local file exists for this page, the client can clean any previous version from SD card
     * and download everything from scratch by setting to true
     */
    void setForceDownloadFromScratch(boolean forceDownloadFromScratch) 
    { 
        this.forceDownloadFromScratch = forceDownloadFromScratch; 
    }

    /**
     * mark zip as successfully downloaded
     */
    final void setIsDownloadEndedSuccessfully(boolean isEndedSuccessfully)   
    { 
        this.isEndedSuccessfully = isEndedSuccessfully; 
    }

    /**
     * get if a download of this zip was ended successfully
     * @return
     */
    public final boolean isDownloadEndedSuccessfully()
    {
        return isEndedSuccessfully;
    }

    /**
     * what is left to download
     * @return
     */
    public long leftToDownload()
    {
        // For example, 1000 expected and 400 downloaded leaves 600. The result is negative when
        // more bytes arrived than expected, including when the expected size was left at 0.
        return fileExpectedSize - totalBytesDownloaded;
    }


    @Override
    public boolean equals(Object o)
    {
        // Equality rests on downloadUrl alone, so two params with different ids but the same URL
        // are equal, and the queue's remove drops the first such entry. downloadUrl must be
        // non-null here.
        return (o instanceof CDownloadFileParams) && downloadUrl.equals(((CDownloadFileParams) o).downloadUrl);
    }
    /**
     * get the file URL
     * @return
     */
    public String getFileUrl()
    {
        return downloadUrl;
    }
    /**
     * the file expected size
     * @return
     */
    public long getFileExpectedSize()
    {
        return fileExpectedSize;
    }

    /**
     * how many bytes were downloaded from the server
     * @return
     */
    public long getTotalBytesDownloaded()
    {
        return totalBytesDownloaded;
    }

    /**
     * allows updating the downloaded counter while downloading
     * @param totalBytesDownloaded
     */
    void setTotalBytesDownloaded(long totalBytesDownloaded)
    {
        this.totalBytesDownloaded = totalBytesDownloaded;
    }
    

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Field order here must match readFromParcel exactly; a new field goes at the same
        // position in both. isEndedSuccessfully, isHighPriority and handlerParams are not written,
        // so a parcelled copy has them as false, false and null.
        dest.writeInt(id);
        dest.writeByte((byte)(unzipAfterDownload ? 1:0));
        dest.writeString(downloadUrl);
        dest.writeString(fileNameAfterDownload);
        dest.writeString(filePathOnSdCard);
        dest.writeLong(fileExpectedSize);
        dest.writeLong(totalBytesDownloaded);
        dest.writeByte((byte)(isDownloading ? 1:0));
        dest.writeSerializable(mFileType);
        dest.writeByte((byte)(forceDownloadFromScratch ? 1:0));
        dest.writeInt(mPriority);
        dest.writeLong(lastModOnDownloadServer);
    }

    public void readFromParcel(Parcel in)
    {
        id = in.readInt();
        unzipAfterDownload = (in.readByte() != 0);
        downloadUrl = in.readString();
        fileNameAfterDownload = in.readString();
        filePathOnSdCard = in.readString();
        fileExpectedSize = in.readLong();
        totalBytesDownloaded = in.readLong();
        // Booleans are written as 1 or 0, so == 1 and != 0 read the same here.
        isDownloading = (in.readByte() == 1); 
        mFileType = (EN_fileTypes) in.readSerializable();
        forceDownloadFromScratch = (in.readByte() == 1);
        mPriority = in.readInt();
        lastModOnDownloadServer = in.readLong();
    }

    public static final Parcelable.Creator<CDownloadFileParams> CREATOR
            = new Parcelable.Creator<CDownloadFileParams>()
    {
        @Override
        public CDownloadFileParams createFromParcel(Parcel in)
        {
            return new CDownloadFileParams(in);
        }

        @Override
        public CDownloadFileParams[] newArray(int size)
        {
            return new CDownloadFileParams[size];
        }
    };
    

    /**
     * is this file being downloaded?
     */
    public boolean isDownloading()      
    { 
        return isDownloading; 
    }

    /**
     * set when this file is in the middle of being downloaded
     */
    public void setDownloading(boolean isDownloading)                                  
    {
        this.isDownloading = isDownloading; 
    }
    
    /**
     * get the type of the file to download
     * @return {@link EN_fileTypes}
     */
    public EN_fileTypes getFileType()
    {
        return mFileType;
    }

    @Override
    public int compareTo(CDownloadFileParams that)
    {
        // A lower priority value sorts first: priority 2 against 3 gives -1. The subtraction can
        // overflow if the values lie far apart with opposite signs.
        int dif = this.getPriority() - that.getPriority();
        if (dif == 0)
        {
            // Files of different types order by type; otherwise the shared type picks the
            // tie-break rule. A null mFileType throws NullPointerException.
            if (this.mFileType != that.mFileType)
                return this.mFileType.compareTo(that.mFileType);
            switch(this.mFileType)
            {
            // Among obb files of equal priority, the one with less left goes first: 100 left
            // against 5000 left gives -4900. The long difference is cast to int and wraps beyond
            // int range.
            case en_activityObb:    return (int)(this.leftToDownload() - that.leftToDownload());
            case en_activityNavIcon:
            case en_activityIcon:
            case en_topicNavIcon:
            case en_topicsIcon:
                // Icons of equal priority go in ascending id order.
                return (this.id - that.id);
            default:
                // Other types tie; Collections.sort is stable, so they keep insertion order.
                return 0;
            }
        }
        return dif;
    }

    /**
     * get the id of this file
     * @return
     */
    public int getId()
    {
        return id;
    }
    /**
     * change download priority
     * @param isHighPriority true to move this file to high priority Q
     */
    void setHighPriority(boolean isHighPriority)
    {
        this.isHighPriority = isHighPriority;
    }

    /**
     * get download priority; a high priority file gets one less than its base priority
     * @return
     */
    public int getPriority()
    {
        // For example, base 5 becomes 4, sorting ahead of other base-5 files and tying with base-4
        // files.
        if (isHighPriority)
            return mPriority - 1;

        return mPriority;
    }
    
    /**
     * get the last modified date of the zip file on the server
     * @return
     */
    public long getLastModOnDownloadServer()
    {
        return lastModOnDownloadServer;
    }
    public void setLastModOnDownloadServer(long l)
    {
        lastModOnDownloadServer = l;
    }

    /**
     * get the full path where the file should be saved in the file system
     * @return full path to the file. can be file or folder
     */
    String getFilePathOnSdCard()
    {
        return filePathOnSdCard;
    }
}
