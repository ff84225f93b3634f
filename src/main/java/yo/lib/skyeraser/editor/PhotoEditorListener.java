/*
 * Contract between the photo editor and its host for applying edits, swapping the active tool,
 * saving as a landscape and reaching the shared NameGenerator and PhotoData; PhotoCallback hands
 * PhotoData back from applyEdit.
 */
package yo.lib.skyeraser.editor;

import yo.lib.skyeraser.core.NameGenerator;
import yo.lib.skyeraser.core.PhotoData;

public interface PhotoEditorListener {
    void applyEdit(int editType, boolean isPreview, PhotoCallback callback);

    void setTool(NameGenerator.ActionCallback tool);

    NameGenerator getNameGenerator();

    PhotoData getPhotoData();

    /**
     * Saves the photo data as a landscape, then calls back.
     */
    void saveLandscape(NameGenerator.ActionCallback callback);

    interface PhotoCallback {
        public void onPhotoData(PhotoData photoData);
    }
}
