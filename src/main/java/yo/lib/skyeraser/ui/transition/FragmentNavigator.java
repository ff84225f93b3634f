/*
 * Builds and commits the fragment transactions that switch sky-eraser screens inside one container
 * view. Each public show method creates a fragment and packs its flags into a Bundle through
 * createArguments. It then hands off to commitFragment, which either replaces the container's
 * content or adds on top of it, and optionally records a back-stack entry. An entry recorded with
 * clearStack set is named "first_fragment", and popFirstScreen pops back through that name, so it
 * only has an effect after such an entry was committed.
 */
package yo.lib.skyeraser.ui.transition;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import yo.lib.R;
import yo.lib.skyeraser.ui.editor.EditLandscapeFragment;
import yo.lib.skyeraser.ui.editor.EditorFragment;
import yo.lib.skyeraser.ui.editor.EraseChoiceFragment;
import yo.lib.skyeraser.ui.editor.PreviewFragment;
import yo.lib.skyeraser.ui.editor.PropertiesFragment;
import yo.lib.skyeraser.ui.editor.RotateFragment;

/**
 * Class holds all screen navigation logic. Manages show of all fragments and their arguments
 */
public class FragmentNavigator {

    /**
     * Every transaction targets this one view id, so the hosting layout must contain it before any
     * show method runs.
     */
    private static final int containerId = R.id.sky_eraser_fragment_container;

    /**
     * Both flags are always written under fixed keys, even when false, so the screens can read
     * either key without a presence check.
     */
    private static Bundle createArguments(boolean saveOnExit, boolean finishOnExit) {
        Bundle args = new Bundle();
        args.putBoolean("arg_save_on_exit", saveOnExit);
        args.putBoolean("arg_finish_on_exit", finishOnExit);
        return args;
    }

    /**
     * For screens that never finish on exit: the second flag is fixed to false.
     */
    private static Bundle createSaveArguments(boolean saveOnExit) {
        return createArguments(saveOnExit, false);
    }

    public static void showEraserScreen(FragmentManager fm, boolean animate, boolean saveOnExit) {
        Fragment fragment = new EditLandscapeFragment();
        showFragmentWithArgs(fm, fragment, createArguments(false, true), saveOnExit, animate);
    }

    public static void showSaveScreen(FragmentManager fm, boolean animate, boolean saveOnExit, boolean canReturn) {
        showAdjustScreen(fm, animate, saveOnExit, canReturn, false);
    }

    public static void showCropScreen(FragmentManager fm, boolean animate, boolean saveOnExit, boolean canReturn) {
        showPreviewScreen(fm, animate, saveOnExit, canReturn, false);
    }

    /**
     * canReturn is stored under the save-on-exit key and setResultAndFinish under the finish key;
     * mode 3 goes under "preview_mode" for the fragment to read.
     */
    public static void showPreviewScreen(FragmentManager fm, boolean animate, boolean saveOnExit, boolean canReturn, boolean setResultAndFinish) {
        PreviewFragment fragment = new PreviewFragment();
        Bundle args = createArguments(canReturn, setResultAndFinish);
        args.putInt("preview_mode", 3);
        showFragmentWithArgs(fm, fragment, args, saveOnExit, animate);
    }

    public static void showAdjustScreen(FragmentManager fm, boolean animate, boolean canReaddBubbles, boolean canReturn, boolean setResultAndFinish) {
        RotateFragment fragment = new RotateFragment();
        Bundle args = createArguments(canReturn, setResultAndFinish);
        showFragmentWithArgs(fm, fragment, args, canReaddBubbles, animate);
    }

    /**
     * Always recorded on the back stack without a name, so Back returns to the screen underneath;
     * mode 2 goes under "preview_mode".
     */
    public static void showCompactPreview(FragmentManager fragmentManager, boolean canCancel) {
        PreviewFragment fragment = new PreviewFragment();
        Bundle args = createSaveArguments(canCancel);
        args.putInt("preview_mode", 2);
        showFragmentWithArgs(fragmentManager, fragment, args, true, false);
    }

    public static void showHomeScreen(FragmentManager fragmentManager, boolean animate, boolean canReturn) {
        showEditorScreen(fragmentManager, animate, canReturn, false);
    }

    public static void showEditorScreen(FragmentManager fragmentManager, boolean animate, boolean saveOnExit, boolean setResultAndFinish) {
        EditorFragment editorFragment = new EditorFragment();
        showFragmentWithArgs(fragmentManager, editorFragment, createArguments(false, setResultAndFinish), animate, saveOnExit);
    }

    public static void showPropertiesScreen(FragmentManager fm, boolean animate, boolean setResult) {
        PropertiesFragment fragment = new PropertiesFragment();
        Bundle args = createArguments(animate, setResult);
        showFragmentWithArgs(fm, fragment, args, true, false);
    }

    public static void showDefaultScreen(FragmentManager fragmentManager, boolean animate) {
        showPropertiesScreen(fragmentManager, animate, false);
    }

    private static void showFragment(FragmentManager fm, Fragment f, boolean saveOnExit, boolean clearStack) {
        showFragmentWithArgs(fm, f, null, saveOnExit, clearStack);
    }

    private static void showFragmentWithArgs(FragmentManager fm, Fragment fragment, Bundle args, boolean canReturn, boolean clearStack) {
        commitFragment(fm, fragment, args, canReturn, clearStack, true);
    }

    /**
     * A null bundle leaves the fragment's arguments untouched. With replace, the container's
     * current fragment is removed; otherwise the new one is stacked over it. When canReturn is
     * false, no back-stack entry is made, so Back cannot undo this transaction. commit() only
     * schedules the change, which the fragment manager runs later on the main thread.
     */
    private static void commitFragment(FragmentManager fm, Fragment f, Bundle args, boolean canReturn, boolean clearStack, boolean replace) {
        if(args != null) f.setArguments(args);
        FragmentTransaction transaction = fm.beginTransaction();
        configureTransaction(transaction);

        if (replace) transaction.replace(containerId, f);
        else transaction.add(containerId, f);

        if(canReturn) transaction.addToBackStack(clearStack ? "first_fragment" : null);

        transaction.commit();
    }

    /**
     * Hook applied to every transaction before the fragment is placed; it sets no animations or
     * options.
     */
    private static void configureTransaction(FragmentTransaction transaction) {
        //do nothing by default
    }

    public static void showBaseScreen(FragmentManager fm, boolean canReturn) {
        showFragment(fm, new EraseChoiceFragment(), canReturn, false);
    }

    /**
     * Pops synchronously, down to and including the entry named "first_fragment"; if no such entry
     * exists, nothing is popped.
     */
    public static void popFirstScreen(FragmentManager fragmentManager) {
        fragmentManager.popBackStackImmediate("first_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Unlike the other screens, this one is added over the current fragment instead of replacing
     * it, and it always goes on the back stack. The bitmap is given to the fragment object
     * directly, not through the bundle. A horizonLevel of -1 leaves the "horizonLevel" key out,
     * which is how showPreviewWithDefaultLevel asks for no explicit level.
     */
    public static void showPreviewWithLevel(FragmentManager fm, int previewMode, int horizonLevel, Bitmap image) {
        PreviewFragment fragment = new PreviewFragment();
        fragment.setPreviewBitmap(image);
        Bundle args = new Bundle();
        args.putInt("preview_mode", previewMode);
        if(horizonLevel != -1)args.putInt("horizonLevel", horizonLevel);
        commitFragment(fm, fragment, args, true, false, false);
    }

    public static void showPreviewWithDefaultLevel(FragmentManager fm, int previewMode, Bitmap image) {
        showPreviewWithLevel(fm, previewMode, -1, image);
    }
}
