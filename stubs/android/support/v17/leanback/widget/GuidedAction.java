// Stand-in for the leanback library (served by no registry): an action of a guided step, with its
// title, description and check state; actions of one check set are checked one at a time.
package android.support.v17.leanback.widget;

import android.content.Context;

public class GuidedAction {
    public static final int NO_CHECK_SET = 0;

    public static class Builder {
        private final GuidedAction action = new GuidedAction();

        public Builder() {
        }

        public Builder(Context context) {
        }

        public Builder id(long id) {
            action.id = id;
            return this;
        }

        public Builder title(CharSequence title) {
            action.title = title;
            return this;
        }

        public Builder description(CharSequence description) {
            action.description = description;
            return this;
        }

        public Builder checkSetId(int checkSetId) {
            action.checkSetId = checkSetId;
            return this;
        }

        public Builder checked(boolean checked) {
            action.checked = checked;
            return this;
        }

        public GuidedAction build() {
            return action;
        }
    }

    private long id;
    private CharSequence title;
    private CharSequence description;
    private int checkSetId = NO_CHECK_SET;
    private boolean checked;
    private Runnable changeListener;

    public long getId() {
        return id;
    }

    public CharSequence getTitle() {
        return title;
    }

    public CharSequence getDescription() {
        return description;
    }

    public void setDescription(CharSequence description) {
        this.description = description;
        changed();
    }

    public int getCheckSetId() {
        return checkSetId;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        changed();
    }

    /**
     * The guided step that shows this action redraws its row on each change.
     */
    public void setChangeListener(Runnable listener) {
        changeListener = listener;
    }

    private void changed() {
        if (changeListener != null) changeListener.run();
    }
}
