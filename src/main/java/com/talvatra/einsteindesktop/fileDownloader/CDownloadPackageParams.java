/*
 * Groups the file entries of one download package and orders packages for download: first by the
 * smallest effective priority among their files, then by the total bytes still to download. The
 * whole file list is parceled as a single serializable value.
 */
package com.talvatra.einsteindesktop.fileDownloader;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CDownloadPackageParams implements Parcelable, Comparable<CDownloadPackageParams> {

    private ArrayList<CDownloadFileParams> list_filesInPackage;


    public CDownloadPackageParams() {
        list_filesInPackage = new ArrayList<CDownloadFileParams>();
    }



    /*------------- file methods: ----------------------*/

    public void addFile(CDownloadFileParams downloadFileParams) {
        list_filesInPackage.add(downloadFileParams);
    }

    /**
     * Replaces the entry at the given index rather than inserting; an index at or past the end
     * appends instead. Returns where the entry now sits, e.g. with 3 files and index 7 it appends
     * and returns 3. A negative index makes ArrayList.set throw.
     */
    public int addFileAtIndex(int indexInFilesList, CDownloadFileParams downloadFileParams) {

        if (indexInFilesList >= list_filesInPackage.size()) {
            list_filesInPackage.add(downloadFileParams);
            return list_filesInPackage.size() - 1;
        }

        list_filesInPackage.set(indexInFilesList, downloadFileParams);
        return indexInFilesList;
    }


    /**
     * Returns the package's own list, not a copy, so changes made by the caller alter this
     * package.
     */
    public ArrayList<CDownloadFileParams> getFilesInPkg(){
        return list_filesInPackage;
    }

    /*-------------------------------------------------*/


    @Override
    public int compareTo(CDownloadPackageParams another) {

        int toReturn = getPackagePriority() - another.getPackagePriority();
        if (toReturn != 0)
            return toReturn;
        else
            return (int) (leftToDownloadInPkg() - another.leftToDownloadInPkg());
    }

    /**
     * Lowest effective priority among the files; an empty package yields Integer.MAX_VALUE and so
     * sorts after packages whose files have non-negative priorities.
     */
    private int getPackagePriority() {
        int smallestPriority = Integer.MAX_VALUE;
        for (CDownloadFileParams pkg : list_filesInPackage) {
            if ( pkg.getPriority() < smallestPriority )
                smallestPriority = pkg.getPriority();
        }

        return smallestPriority;
    }

    /**
     * Sum of bytes left over all files; 0 for an empty package.
     */
    private long leftToDownloadInPkg() {
        long lefttodownload = 0;
        for (CDownloadFileParams pkg : list_filesInPackage) {
            lefttodownload += pkg.leftToDownload();
        }

        return lefttodownload;
    }



    /*--------------  Parcelable overrides: ------------------------------*/



    private CDownloadPackageParams(Parcel pc){
        readFromParcel(pc);
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeSerializable(list_filesInPackage);
    }


    public void readFromParcel(Parcel in){
        list_filesInPackage = (ArrayList<CDownloadFileParams>)in.readSerializable();
    }


    public static final Creator<CDownloadPackageParams> CREATOR = new Creator<CDownloadPackageParams>() {
        @Override
        public CDownloadPackageParams createFromParcel(Parcel in) {
            return new CDownloadPackageParams(in);
        }

        @Override
        public CDownloadPackageParams[] newArray(int size) {
            return new CDownloadPackageParams[size];
        }
    };
}
