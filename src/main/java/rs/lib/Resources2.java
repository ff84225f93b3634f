/*
 * Groups integer resource IDs into Layout and Id holder classes. Most entries are fixed literals,
 * while two are read from the generated R class of the library's own resources. Callers refer to
 * these constants instead of R for the listed names.
 */
package rs.lib;

public final class Resources2 {

    public static final class Layout {
        /**
         * A fixed literal, unlike the entry below, which reads its value from R.
         */
        public static final int main = 0x7f0c00ca;
        /**
         * Read from R, so it takes whatever ID the build assigns to the rslib layout.
         */
        public static final int button_preference_layout = R.layout.rslib_button_preference_layout;
    }

    public static final class Id {
        /**
         * Fixed literal IDs, listed in name order; their values rise in the same order.
         */
        public static final int adjust_height = 0x7f0a0035;
        public static final int adjust_width = 0x7f0a0036;
        public static final int auto = 0x7f0a004e;
        public static final int button = 0x7f0a0075;
        public static final int center = 0x7f0a008b;
        public static final int contact = 0x7f0a00af;
        public static final int dark = 0x7f0a00d2;
        public static final int date = 0x7f0a00d3;
        public static final int demote_common_words = 0x7f0a00e1;
        public static final int demote_rfc822_hostnames = 0x7f0a00e2;
        public static final int email = 0x7f0a010b;
        public static final int html = 0x7f0a015f;
        public static final int hybrid = 0x7f0a0161;
        public static final int icon_only = 0x7f0a0166;
        public static final int icon_uri = 0x7f0a0167;
        public static final int index_entity_types = 0x7f0a0172;
        public static final int instant_message = 0x7f0a0182;
        public static final int intent_action = 0x7f0a0183;
        public static final int intent_activity = 0x7f0a0184;
        public static final int intent_data = 0x7f0a0185;
        public static final int intent_data_id = 0x7f0a0186;
        public static final int intent_extra_data = 0x7f0a0187;
        public static final int large_icon_uri = 0x7f0a01a6;
        public static final int light = 0x7f0a01ce;
        public static final int match_global_nicknames = 0x7f0a01f5;
        public static final int none = 0x7f0a0222;
        public static final int normal = 0x7f0a0223;
        public static final int omnibox_title_section = 0x7f0a022a;
        public static final int omnibox_url_section = 0x7f0a022b;
        public static final int plain = 0x7f0a0242;
        public static final int progressBar = 0x7f0a0256;
        public static final int radio = 0x7f0a0262;
        public static final int rfc822 = 0x7f0a0272;
        public static final int satellite = 0x7f0a0286;
        public static final int seek_bar = 0x7f0a02af;
        public static final int standard = 0x7f0a02db;
        public static final int terrain = 0x7f0a02ef;
        public static final int text = 0x7f0a02f0;
        public static final int text1 = 0x7f0a02f1;
        public static final int text2 = 0x7f0a02f2;
        public static final int thing_proto = 0x7f0a02ff;
        public static final int url = 0x7f0a033f;
        public static final int wide = 0x7f0a0357;
        public static final int wrap_content = 0x7f0a035f;

        /**
         * The only Id entry read from R; it takes whatever ID the build assigns to
         * rslib_preference_button.
         */
        public static final int preference_button = R.id.rslib_preference_button;
    }
}
