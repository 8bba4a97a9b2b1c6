package de.garvivo.mem;

public final class R {

    private R() {
    }

    public static final class layout {

        public static int widget_important_notes = 0x7f070009;
        public static int widget_note_text = 0x7f07000a;

        private layout() {
        }
    }

    public static final class xml {

        public static int important_notes_widget_info = 0x7f0c0000;

        private xml() {
        }
    }

    public static final class drawable {

        public static int bg_copper_eclipse = 0x7f040000;
        public static int bg_cosmic_nebula = 0x7f040001;
        public static int bg_emerald_aurora = 0x7f040002;
        public static int bg_midnight_silk = 0x7f040003;
        public static int bg_orbital_lines = 0x7f040004;
        public static int bg_planet_glow = 0x7f040005;
        public static int bg_plum_glow = 0x7f040006;
        public static int bg_prism_aurora = 0x7f040007;
        public static int bg_silver_waves = 0x7f040008;
        public static int bg_topographic_calm = 0x7f040009;
        public static int ic_launcher_foreground = 0x7f040010;
        public static int widget_background = 0x7f04001e;

        private drawable() {
        }
    }

    public static final class color {

        public static int ic_launcher_background = 0x7f020004;

        private color() {
        }
    }

    public static final class mipmap {

        public static int ic_launcher = 0x7f080000;

        private mipmap() {
        }
    }

    public static final class id {

        public static int widget_edit = 0x7f05005a;
        public static int widget_note_content = 0x7f05005b;
        public static int widget_note_text = 0x7f05005c;
        public static int widget_root = 0x7f05005d;
        public static int widget_title = 0x7f05005e;
        public static int widget_title_fallback = 0x7f05005f;
        public static int widget_title_image = 0x7f050060;

        private id() {
        }
    }

    public static final class string {

        public static int app_name = 0x7f090001;
        public static int widget_important_notes_description = 0x7f090059;

        private string() {
        }
    }

    public static final class style {

        public static int Theme_Lenote = 0x7f0a000a;
        public static int Theme_Lenote_WidgetEditor = 0x7f0a000b;
        public static int WidgetNoteRow = 0x7f0a000e;

        private style() {
        }
    }
}
