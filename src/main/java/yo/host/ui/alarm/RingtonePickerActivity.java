package yo.host.ui.alarm;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.host.ui.options.BaseSettingsActivity;

/**
 * Picks an alarm's ringtone: the farm animals of the app's own alarm scene first, then the
 * device's alarm sounds. The picked sound's URI comes back as the result's data.
 */
public class RingtonePickerActivity extends BaseSettingsActivity {
    /**
     * The app plays this sound itself, with its landscape's animals, instead of a system
     * ringtone.
     */
    public static final Uri FARM_ANIMAL_SOUND_URI = Uri.parse("yo://alarm/farm_animals");

    private final List<Uri> uris = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(RsLocale.translate("Ringtone"));
        setContentView(R.layout.ringtone_picker_layout);
        List<String> titles = new ArrayList<>();
        uris.add(FARM_ANIMAL_SOUND_URI);
        titles.add(getTitle(this, FARM_ANIMAL_SOUND_URI));
        RingtoneManager manager = new RingtoneManager(this);
        manager.setType(RingtoneManager.TYPE_ALARM);
        Cursor cursor = manager.getCursor();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                uris.add(manager.getRingtoneUri(cursor.getPosition()));
                titles.add(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
            }
        }
        ListView list = (ListView) findViewById(R.id.ringtone_list);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, titles));
        int selected = uris.indexOf(getIntent().getData());
        if (selected >= 0) list.setItemChecked(selected, true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setResult(RESULT_OK, new Intent().setData(uris.get(position)));
                finish();
            }
        });
    }

    /**
     * The name shown for a ringtone: the farm animals, the device sound's title, or the default
     * alarm sound when none is set.
     */
    public static String getTitle(Context context, Uri uri) {
        if (FARM_ANIMAL_SOUND_URI.equals(uri)) return RsLocale.translate("Farm animals");
        if (uri == null) return RsLocale.translate("Default alarm sound");
        Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
        return ringtone == null ? uri.toString() : ringtone.getTitle(context);
    }
}
