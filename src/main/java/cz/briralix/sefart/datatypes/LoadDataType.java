/*
 * Describes one entry in a file listing: its file and file-name strings, a thumbnail drawable, a
 * flag for whether the thumbnail is full, and its kind. The is... methods classify the kind, with
 * DIR and DIR_PIC both counting as directories while parent and favourite directories each have
 * their own test.
 */
package cz.briralix.sefart.datatypes;

import android.graphics.drawable.Drawable;

public class LoadDataType {

    // variables
    private String mFile;
    private String mFileName;
    private Drawable mThumbnail;
    private boolean mThumbnailFull;
    private EnumFileType mFileType;


    public LoadDataType(final String file,
                        final String fileName,
                        final Drawable thumbnail,
                        final EnumFileType fileType,
                        final boolean thumbnailFull) {
        this.mFile = file;
        this.mFileName = fileName;
        this.mThumbnail = thumbnail;
        this.mFileType = fileType;

        this.mThumbnail = thumbnail;
        this.mThumbnailFull = thumbnailFull;
    }

    public String getFile() {
        return this.mFile;
    }

    public String getFileName() {
        return this.mFileName;
    }

    /**
     * The name, thumbnail, flag and kind can be replaced after construction, but the file string
     * cannot.
     */
    public void setFileName(final String name) {
        this.mFileName = name;
    }

    public Drawable getThumbnail() {
        return this.mThumbnail;
    }

    public void setThumbnail(final Drawable image){
        this.mThumbnail = image;
    }

    public void setFileType(final EnumFileType fileType) {
        this.mFileType = fileType;
    }

    /**
     * Returns false for DIR_PARENT and DIR_FAV, so a caller that needs every directory kind must
     * also test those.
     */
    public boolean isDirectory() {
        return (this.mFileType == EnumFileType.DIR || this.mFileType == EnumFileType.DIR_PIC);
    }

    public boolean isDirectoryParent() {
        return this.mFileType == EnumFileType.DIR_PARENT;
    }

    public boolean isDirectoryFav() {
        return this.mFileType == EnumFileType.DIR_FAV;
    }

    /**
     * With a null kind, every is... test returns false.
     */
    public boolean isFile() {
        return this.mFileType == EnumFileType.FILE;
    }

    public void setThumbnailFull(final boolean full) {
        this.mThumbnailFull = full;
    }

    public boolean isThumbnailFull() {
        return this.mThumbnailFull;
    }

}
