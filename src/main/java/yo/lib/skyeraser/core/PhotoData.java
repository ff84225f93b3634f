/*
 * Holds one photo being edited: its landscape info, source Uri, sizing, bitmaps and several flags.
 * Both constructors, mergeFrom and the Parcel constructor finish with validate, which in debug
 * mode requires landscape info plus either a source Uri or a local path. writeToParcel and the
 * Parcel constructor must keep the same field order: the three memory flags, sampleSize, width,
 * height, local path, manifest string, Uri, edited and hasMaskBackup. Bitmaps are not written to
 * the parcel, so an unparceled copy has all bitmaps null, and recycleBitmaps frees the full and
 * preview ones.
 */
package yo.lib.skyeraser.core;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import rs.lib.Log2;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeManifest;

public class PhotoData implements Parcelable {

	public LandscapeInfo landscapeInfo;
    public Uri sourcePhotoUri;
	public int sampleSize;
	public int photoWidth;
	public boolean hasMaskBackup;
	public int photoHeight;
    /**
     * Not written by writeToParcel; an instance recreated from a parcel has these as null.
     */
    public transient Bitmap fullBitmap;
    public transient Bitmap previewBitmap;
	public transient Bitmap resultBitmap;

    private boolean validated;
	/**
	 * The memory flags start true and are overwritten by mergeFrom and the Parcel constructor.
	 */
	private boolean memoryForHorizon = true;
	private boolean memoryForCrop = true;
	private boolean edited;
	private boolean memoryForErase = true;

	/**
	 * The copy shares the same Bitmap and LandscapeInfo objects as other. memoryForHorizon,
	 * memoryForCrop, edited and hasMaskBackup keep their defaults and are not copied.
	 */
	public PhotoData(PhotoData other) {
        if (other == null) {
            throw new IllegalArgumentException("Can't call copy constructor on null reference!");
        }

		this.sampleSize = other.sampleSize;
		this.photoWidth = other.photoWidth;
		this.photoHeight = other.photoHeight;
        this.previewBitmap = other.previewBitmap;
        this.fullBitmap = other.fullBitmap;
		this.landscapeInfo = other.landscapeInfo;
		this.resultBitmap = other.resultBitmap;
        this.sourcePhotoUri = other.sourcePhotoUri;
        this.validated = other.validated;
        // Read through the accessor, yet memoryForHorizon and memoryForCrop are not copied.
        this.memoryForErase = other.hasMemoryForErase();

		validate();
	}

	public PhotoData(LandscapeInfo landscapeInfo, Uri sourcePhotoUri)
	{
		this.landscapeInfo = landscapeInfo;
        this.sourcePhotoUri = sourcePhotoUri;

        validate();
    }

	/**
	 * Zero and null count as "not set" and never overwrite. The three flags are always taken from
	 * data, and edited and hasMaskBackup are left alone.
	 */
	public void mergeFrom(PhotoData data) {
		this.memoryForHorizon = data.hasMemoryForHorizon();
		this.memoryForCrop = data.hasMemoryForCrop();
		this.memoryForErase = data.hasMemoryForErase();
		// Example: merging data with sampleSize 0 and width 800 keeps this sampleSize but takes
		// width 800.
		if (data.sampleSize != 0) {
			this.sampleSize = data.sampleSize;
		}
		if (data.photoHeight != 0) {
			this.photoHeight = data.photoHeight;
		}
		if (data.photoWidth != 0) {
			this.photoWidth = data.photoWidth;
		}
		if (data.landscapeInfo != null) {
			this.landscapeInfo = data.landscapeInfo;
		}
		if (data.fullBitmap != null) {
			this.fullBitmap = data.fullBitmap;
		}
		if (data.previewBitmap != null) {
			this.previewBitmap = data.previewBitmap;
		}
		if (data.resultBitmap != null) {
			this.resultBitmap = data.resultBitmap;
		}
		if (data.sourcePhotoUri != null) {
			this.sourcePhotoUri = data.sourcePhotoUri;
		}
		validate();
	}

	/**
	 * Only checked when Log2.debug is set. Example: a null Uri and a landscape info whose local
	 * path is null throws with "isNew=false, hasLandscapeInfo=true, localPath=null".
	 */
	private void validate() {
        if (Log2.debug) {
            boolean isNew = this.sourcePhotoUri != null;
            boolean hasLandscapeInfo = this.landscapeInfo != null;
            boolean isValid = hasLandscapeInfo;
            if (isValid) {
                isValid = isNew || this.landscapeInfo.getLocalPath() != null;
            }
            if (!isValid) {
                String localPath = landscapeInfo == null ? null : landscapeInfo.getLocalPath();
                String message = String.format("isNew=%b, hasLandscapeInfo=%b, localPath=%s", isNew, hasLandscapeInfo, localPath);
                throw new RuntimeException("PhotoData instance is invalid: " + message);
            }
        }
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		// The orientation field shows a literal 0.
		return String.format(
			Locale.US,
			"%s: [sourcePhotoUri=%s, orientation=%d, landscapeInfo=%s, sampleSize=%d, isNew=%b]",
			super.toString(),
			this.sourcePhotoUri,
			0,
			this.landscapeInfo,
			this.sampleSize,
            hasSourceUri()
        );
    }

	public static final Parcelable.Creator<PhotoData> CREATOR = new Parcelable.Creator<PhotoData>() {
		@Override
		public PhotoData createFromParcel(Parcel in) {
			return new PhotoData(in);
		}

		@Override
		public PhotoData[] newArray(int size) {
			return new PhotoData[size];
		}
	};

	/**
	 * Reads must stay in the order writeToParcel writes; moving one field shifts every field after
	 * it.
	 */
	public PhotoData(Parcel in) {
		this.memoryForHorizon = in.readInt() == 1;
		this.memoryForCrop = in.readInt() == 1;
		this.memoryForErase = in.readInt() == 1;
		this.sampleSize = in.readInt();
		this.photoWidth = in.readInt();
		this.photoHeight = in.readInt();

        // Read before the manifest even when it goes unused, because the parcel is sequential.
        String localPath = in.readString();

        String landscapeManifest = in.readString();
		// A null manifest leaves landscapeInfo null, which validate rejects in debug mode.
		if (landscapeManifest != null) {
            this.landscapeInfo = new LandscapeInfo();
            LandscapeManifest manifest = new LandscapeManifest();
            manifest.deserialize(landscapeManifest);
            this.landscapeInfo.setManifest(manifest);
			this.landscapeInfo.setLocalPath(localPath);
		}

        // Uses this class's loader to rebuild the Uri.
        this.sourcePhotoUri = in.readParcelable(getClass().getClassLoader());
		this.edited = in.readInt() == 1;
		this.hasMaskBackup = in.readInt() == 1;

        validate();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.memoryForHorizon == true ? 1 : 0);
		dest.writeInt(this.memoryForCrop == true ? 1 : 0);
		dest.writeInt(this.memoryForErase == true ? 1 : 0);
		dest.writeInt(this.sampleSize);
        dest.writeInt(this.photoWidth);
        dest.writeInt(this.photoHeight);
		// Save landscapeInfo data.
        dest.writeString(this.landscapeInfo.getLocalPath());
		dest.writeString(this.landscapeInfo.getManifest().serializeToString());

        dest.writeParcelable(this.sourcePhotoUri, 0);

		dest.writeInt(this.edited == true ? 1 : 0);
		dest.writeInt(this.hasMaskBackup == true ? 1 : 0);
	}

	public void setMemoryForHorizon(boolean memoryForHorizon) {
		this.memoryForHorizon = memoryForHorizon;
	}

	public boolean hasMemoryForHorizon() {
		return memoryForHorizon;
	}

	public void setMemoryForCrop(boolean memoryForCrop) {
		this.memoryForCrop = memoryForCrop;

	}

	public boolean hasMemoryForCrop() {
		return memoryForCrop;
	}

    public boolean hasSourceUri() {
        return this.sourcePhotoUri != null;
    }

    /**
     * With no source Uri this dereferences landscapeInfo, so it must be set.
     */
    public boolean canEdit() {
        return hasSourceUri() || landscapeInfo.isEditable();
    }

    /**
     * Example: no bitmaps at all counts as recycled, and so does a live full bitmap paired with a
     * recycled preview.
     */
    public boolean isRecycled() {
        return (previewBitmap == null && fullBitmap == null)
                || (previewBitmap != null && previewBitmap.isRecycled())
                || (fullBitmap != null && fullBitmap.isRecycled());
    }

	public void recycleBitmaps() {
		recycleFullBitmap();
		recyclePreviewBitmap();
	}

	/**
	 * Nulls the field after recycling so repeat calls and isRecycled see it as gone.
	 */
	public void recycleFullBitmap() {
		if (fullBitmap != null) {
			fullBitmap.recycle();
			fullBitmap = null;
		}
	}

	public void recyclePreviewBitmap() {
		if (previewBitmap != null) {
			previewBitmap.recycle();
			previewBitmap = null;
		}
	}

	public boolean getEdited() {
		return edited;
	}

	public void setEdited(boolean edited) {
		this.edited = edited;
	}

	public void setMemoryForErase(boolean memoryForErase) {
		this.memoryForErase = memoryForErase;
	}

	public boolean hasMemoryForErase() {
		return this.memoryForErase;
	}
}
