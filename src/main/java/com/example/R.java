package com.example;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black=0x7f060022;

    public static int purple_200=0x7f060056;

    public static int purple_500=0x7f060057;

    public static int purple_700=0x7f060058;

    public static int teal_200=0x7f060065;

    public static int teal_700=0x7f060066;

    public static int white=0x7f06006b;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background=0x7f080066;

    public static int ic_launcher_fg_art=0x7f080067;

    public static int ic_launcher_foreground=0x7f080068;

    public static int ic_launcher_monochrome=0x7f080069;

    public static int ic_qs_dnd=0x7f08006a;

    public static int ic_stat_feature_alert=0x7f08006b;

    public static int ic_stat_missed_call=0x7f08006c;

    public static int ic_stat_pulsesip=0x7f08006d;

    public static int img_pbx_hero_banner=0x7f08006e;

    public static int img_pulsesip_logo=0x7f08006f;

    public static int widget_bg_emerald=0x7f08007f;

    public static int widget_contact_bg=0x7f080080;

    public static int widget_dot_offline=0x7f080081;

    public static int widget_dot_online=0x7f080082;

    public static int widget_dot_pending=0x7f080083;
  }

  public static final class font {
    private font() {}

    public static int carlito_bold=0x7f090000;

    public static int carlito_regular=0x7f090001;

    public static int inter=0x7f090002;

    public static int jetbrains_mono=0x7f090003;

    public static int space_grotesk=0x7f090004;
  }

  public static final class id {
    private id() {}

    public static int widget_contact_name_1=0x7f0a00d5;

    public static int widget_contact_name_2=0x7f0a00d6;

    public static int widget_contact_name_3=0x7f0a00d7;

    public static int widget_contact_name_4=0x7f0a00d8;

    public static int widget_contact_num_1=0x7f0a00d9;

    public static int widget_contact_num_2=0x7f0a00da;

    public static int widget_contact_num_3=0x7f0a00db;

    public static int widget_contact_num_4=0x7f0a00dc;

    public static int widget_contact_row_1=0x7f0a00dd;

    public static int widget_contact_row_2=0x7f0a00de;

    public static int widget_contact_row_3=0x7f0a00df;

    public static int widget_contact_row_4=0x7f0a00e0;

    public static int widget_empty_text=0x7f0a00e1;

    public static int widget_header_row=0x7f0a00e2;

    public static int widget_logo_icon=0x7f0a00e3;

    public static int widget_reg_status=0x7f0a00e4;

    public static int widget_root=0x7f0a00e5;

    public static int widget_status_dot=0x7f0a00e6;

    public static int widget_title=0x7f0a00e7;
  }

  public static final class layout {
    private layout() {}

    public static int widget_quick_dial=0x7f0d0035;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0e0000;

    public static int ic_launcher_round=0x7f0e0001;
  }

  public static final class raw {
    private raw() {}

    public static int carlito_license=0x7f0f0000;
  }

  public static final class string {
    private string() {}

    public static int action_answer=0x7f10001b;

    public static int action_callback=0x7f10001c;

    public static int action_decline=0x7f10001d;

    public static int action_disconnect_sip=0x7f10001e;

    public static int action_hangup=0x7f10001f;

    public static int action_hold=0x7f100020;

    public static int action_mute=0x7f100021;

    public static int action_unhold=0x7f100022;

    public static int action_unmute=0x7f100023;

    public static int action_upgrade_pro=0x7f100024;

    public static int app_name=0x7f100026;

    public static int app_tagline=0x7f100027;

    public static int bt_permission_required=0x7f100028;

    public static int cd_answer_call=0x7f100031;

    public static int cd_backspace=0x7f100032;

    public static int cd_call_button=0x7f100033;

    public static int cd_decline_call=0x7f100034;

    public static int cd_end_call=0x7f100035;

    public static int cd_hero_banner=0x7f100036;

    public static int cd_refresh_audio_devices=0x7f100037;

    public static int cd_switch_bluetooth_car=0x7f100038;

    public static int cd_toggle_hold=0x7f100039;

    public static int cd_toggle_keypad=0x7f10003a;

    public static int cd_toggle_mute=0x7f10003b;

    public static int cd_toggle_speaker=0x7f10003c;

    public static int nav_account=0x7f10008d;

    public static int nav_contacts=0x7f10008e;

    public static int nav_dialer=0x7f10008f;

    public static int nav_logs=0x7f100090;

    public static int nav_pbx=0x7f100091;

    public static int notification_channel_alerts_desc=0x7f100094;

    public static int notification_channel_alerts_name=0x7f100095;

    public static int notification_channel_incoming_desc=0x7f100096;

    public static int notification_channel_incoming_name=0x7f100097;

    public static int notification_channel_missed_desc=0x7f100098;

    public static int notification_channel_missed_name=0x7f100099;

    public static int notification_channel_ongoing_desc=0x7f10009a;

    public static int notification_channel_ongoing_name=0x7f10009b;

    public static int notification_channel_standby_desc=0x7f10009c;

    public static int notification_channel_standby_name=0x7f10009d;

    public static int qs_tile_dnd_label=0x7f10009e;

    public static int telecom_account_label=0x7f1000a9;

    public static int widget_empty_contacts=0x7f1000ad;

    public static int widget_quick_dial_desc=0x7f1000ae;

    public static int widget_quick_dial_title=0x7f1000af;

    public static int widget_status_cd=0x7f1000b0;
  }

  public static final class style {
    private style() {}

    public static int Theme_PulseSIP=0x7f110114;
  }

  public static final class xml {
    private xml() {}

    public static int automotive_app_desc=0x7f130000;

    public static int backup_rules=0x7f130001;

    public static int data_extraction_rules=0x7f130002;

    public static int file_paths=0x7f130003;

    public static int quick_dial_widget_info=0x7f130005;
  }
}
