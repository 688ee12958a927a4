package org.almetor.android.chattalk;

public final class R {
    public static final class attr {
    }
    public static final class bool {
        public static final int ga_autoActivityTracking = 0x7f050000;
        public static final int ga_reportUncaughtExceptions = 0x7f050001;
    }
    public static final class drawable {
        public static final int backscratch = 0x7f020000;
        public static final int bg = 0x7f020001;
        public static final int bg_btn = 0x7f020002;
        public static final int bg_chat_me = 0x7f020003;
        public static final int bg_chat_sys = 0x7f020004;
        public static final int bg_chat_user = 0x7f020005;
        public static final int bg_face = 0x7f020006;
        public static final int bg_faceold = 0x7f020007;
        public static final int bg_footchat = 0x7f020008;
        public static final int bg_form = 0x7f020009;
        public static final int bg_formp = 0x7f02000a;
        public static final int bg_head = 0x7f02000b;
        public static final int bg_pop = 0x7f02000c;
        public static final int bt = 0x7f02000d;
        public static final int btoff = 0x7f02000e;
        public static final int bton = 0x7f02000f;
        public static final int combo_arrow = 0x7f020010;
        public static final int dotline = 0x7f020011;
        public static final int ic_launcher = 0x7f020012;
        public static final int line = 0x7f020013;
        public static final int load = 0x7f020014;
        public static final int load1 = 0x7f020015;
        public static final int load2 = 0x7f020016;
        public static final int load3 = 0x7f020017;
        public static final int load4 = 0x7f020018;
        public static final int load5 = 0x7f020019;
        public static final int toplogo = 0x7f02001a;
    }
    public static final class id {
        public static final int ad = 0x7f070004;
        public static final int bt_camera = 0x7f070009;
        public static final int bt_close = 0x7f070010;
        public static final int bt_dmr = 0x7f07002d;
        public static final int bt_gallery = 0x7f07000a;
        public static final int bt_send = 0x7f07000d;
        public static final int btbye = 0x7f070001;
        public static final int btchat = 0x7f070024;
        public static final int btinfo = 0x7f070026;
        public static final int btset = 0x7f070025;
        public static final int btsub = 0x7f070032;
        public static final int bttalk = 0x7f070008;
        public static final int chatlist = 0x7f070005;
        public static final int et_dm_mess = 0x7f07000c;
        public static final int et_name = 0x7f07002e;
        public static final int etmess = 0x7f070007;
        public static final int etprof = 0x7f070031;
        public static final int iv = 0x7f070023;
        public static final int iv1 = 0x7f070013;
        public static final int iv2 = 0x7f070017;
        public static final int iv_photo = 0x7f07002f;
        public static final int iv_thumb = 0x7f070021;
        public static final int linearfoot = 0x7f070006;
        public static final int linearhead = 0x7f070000;
        public static final int ll_ad = 0x7f070003;
        public static final int lo = 0x7f070022;
        public static final int profdata = 0x7f070028;
        public static final int prog = 0x7f070027;
        public static final int rl1 = 0x7f070011;
        public static final int rl2 = 0x7f070015;
        public static final int rl3 = 0x7f070019;
        public static final int rl4 = 0x7f07001c;
        public static final int scrollView1 = 0x7f07000e;
        public static final int scrollView2 = 0x7f070029;
        public static final int splang = 0x7f070030;
        public static final int textView1 = 0x7f070033;
        public static final int tv_dmr_mess = 0x7f07002c;
        public static final int tv_dmr_name = 0x7f07002b;
        public static final int tv_info = 0x7f070002;
        public static final int tv_name = 0x7f07000f;
        public static final int tv_prof = 0x7f07002a;
        public static final int tv_to_name = 0x7f07000b;
        public static final int tvmess = 0x7f07001f;
        public static final int tvmess1 = 0x7f070012;
        public static final int tvmess2 = 0x7f070016;
        public static final int tvmess3 = 0x7f07001a;
        public static final int tvmess4 = 0x7f07001d;
        public static final int tvuser = 0x7f070020;
        public static final int tvuser1 = 0x7f070014;
        public static final int tvuser2 = 0x7f070018;
        public static final int tvuser3 = 0x7f07001b;
        public static final int tvuser4 = 0x7f07001e;
    }
    public static final class layout {
        public static final int chat = 0x7f030000;
        public static final int choice = 0x7f030001;
        public static final int dm = 0x7f030002;
        public static final int exit = 0x7f030003;
        public static final int info = 0x7f030004;
        public static final int listitem = 0x7f030005;
        public static final int listitem_other = 0x7f030006;
        public static final int listitem_own = 0x7f030007;
        public static final int listitem_system = 0x7f030008;
        public static final int loader = 0x7f030009;
        public static final int main = 0x7f03000a;
        public static final int popd = 0x7f03000b;
        public static final int prof = 0x7f03000c;
        public static final int recieve = 0x7f03000d;
        public static final int set = 0x7f03000e;
        public static final int splash = 0x7f03000f;
    }
    public static final class string {
        public static final int a1 = 0x7f040022;
        public static final int a2 = 0x7f040024;
        public static final int a3 = 0x7f040026;
        public static final int a4 = 0x7f040028;
        public static final int a5 = 0x7f04002a;
        public static final int app_name = 0x7f040001;
        public static final int back = 0x7f040005;
        public static final int bye = 0x7f040008;
        public static final int byeq = 0x7f04001d;
        public static final int close = 0x7f04000f;
        public static final int dmsend = 0x7f040013;
        public static final int errorsv = 0x7f040010;
        public static final int errortm = 0x7f040011;
        public static final int ga_trackingId = 0x7f040000;
        public static final int info_label1 = 0x7f040016;
        public static final int info_label2 = 0x7f040017;
        public static final int info_label3 = 0x7f040018;
        public static final int info_label4 = 0x7f040019;
        public static final int info_labelbtn = 0x7f04001a;
        public static final int inputform = 0x7f040014;
        public static final int inputyourname = 0x7f040002;
        public static final int join = 0x7f040007;
        public static final int joined = 0x7f040006;
        public static final int joinedmess = 0x7f040012;
        public static final int joinedmess1 = 0x7f04001b;
        public static final int joinedmess2 = 0x7f04001c;
        public static final int menuchat = 0x7f040009;
        public static final int menuinfo = 0x7f04000b;
        public static final int menuset = 0x7f04000a;
        public static final int popbybbtn = 0x7f04001e;
        public static final int popinfocamera = 0x7f04001f;
        public static final int popinfogallery = 0x7f040020;
        public static final int q1 = 0x7f040021;
        public static final int q2 = 0x7f040023;
        public static final int q3 = 0x7f040025;
        public static final int q4 = 0x7f040027;
        public static final int q5 = 0x7f040029;
        public static final int regist = 0x7f040004;
        public static final int registerror = 0x7f040003;
        public static final int setlang = 0x7f04000d;
        public static final int setuser = 0x7f04000c;
        public static final int splashmessage = 0x7f040015;
        public static final int toptitle = 0x7f04000e;
    }
    public static final class style {
        public static final int ct_theme = 0x7f060000;
    }
}
