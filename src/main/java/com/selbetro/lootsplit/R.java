package com.selbetro.lootsplit;

public final class R {

  private R() {}

  public static final class color {

    public static int ic_launcher_background = 0x7f050038;

    private color() {}
  }

  public static final class drawable {

    public static int chip_border = 0x7f070057;

    public static int chip_tap = 0x7f070058;

    public static int chip_tap_medium = 0x7f070059;

    public static int companion_widget_preview_image = 0x7f07005a;

    public static int gauge_hot = 0x7f07005d;

    public static int gauge_ok = 0x7f07005e;

    public static int glyph_box_fail = 0x7f07005f;

    public static int glyph_box_fail_light = 0x7f070060;

    public static int glyph_box_none = 0x7f070061;

    public static int glyph_box_none_light = 0x7f070062;

    public static int glyph_box_ok = 0x7f070063;

    public static int glyph_box_ok_filled = 0x7f070064;

    public static int glyph_box_ok_filled_light = 0x7f070065;

    public static int glyph_box_ok_light = 0x7f070066;

    public static int glyph_box_warn = 0x7f070067;

    public static int glyph_box_warn_light = 0x7f070068;

    public static int ic_launcher_background = 0x7f07006f;

    public static int ic_launcher_foreground = 0x7f070070;

    public static int ic_launcher_monochrome = 0x7f070071;

    public static int ic_widget_account = 0x7f070072;

    public static int ic_widget_diagnostics = 0x7f070073;

    public static int ic_widget_logs = 0x7f070074;

    public static int ic_widget_refresh = 0x7f070075;

    public static int ic_widget_report = 0x7f070076;

    public static int ic_widget_settings = 0x7f070077;

    public static int ic_widget_task = 0x7f070078;

    public static int ic_widget_website = 0x7f070079;

    public static int item_tile_dark = 0x7f07007b;

    public static int item_tile_light = 0x7f07007c;

    public static int item_tile_outlined_dark = 0x7f07007d;

    public static int item_tile_outlined_light = 0x7f07007e;

    public static int monitor_background = 0x7f07007f;

    public static int monitor_background_alert = 0x7f070080;

    public static int monitor_background_alert_light = 0x7f070081;

    public static int monitor_button = 0x7f070082;

    public static int monitor_grid = 0x7f070083;

    public static int owner_widget_preview_image = 0x7f070091;

    public static int splash = 0x7f070092;

    private drawable() {}
  }

  public static final class id {

    public static int companion_action1 = 0x7f08004c;

    public static int companion_action2 = 0x7f08004d;

    public static int companion_charts = 0x7f08004e;

    public static int companion_first = 0x7f08004f;

    public static int companion_light = 0x7f080050;

    public static int companion_pips = 0x7f080051;

    public static int companion_root = 0x7f080052;

    public static int companion_second = 0x7f080053;

    public static int companion_spark = 0x7f080054;

    public static int companion_timer = 0x7f080055;

    public static int item_axis = 0x7f080072;

    public static int item_axis_end = 0x7f080073;

    public static int item_axis_start = 0x7f080074;

    public static int item_box = 0x7f080075;

    public static int item_button1 = 0x7f080076;

    public static int item_button2 = 0x7f080077;

    public static int item_button3 = 0x7f080078;

    public static int item_chart = 0x7f080079;

    public static int item_chevron = 0x7f08007a;

    public static int item_chip = 0x7f08007b;

    public static int item_lines = 0x7f08007c;

    public static int item_meta = 0x7f08007d;

    public static int item_more = 0x7f08007e;

    public static int item_next = 0x7f08007f;

    public static int item_tag = 0x7f080080;

    public static int item_title = 0x7f080081;

    public static int medium_item = 0x7f080087;

    public static int medium_item_chip = 0x7f080088;

    public static int medium_item_text = 0x7f080089;

    public static int medium_main_key = 0x7f08008a;

    public static int medium_main_note = 0x7f08008b;

    public static int medium_main_pips = 0x7f08008c;

    public static int medium_req_chart = 0x7f08008d;

    public static int medium_req_key = 0x7f08008e;

    public static int medium_req_note = 0x7f08008f;

    public static int medium_req_value = 0x7f080090;

    public static int medium_tile_main = 0x7f080091;

    public static int medium_tile_req = 0x7f080092;

    public static int medium_tile_usage = 0x7f080093;

    public static int medium_tiles = 0x7f080094;

    public static int medium_usage_bar = 0x7f080095;

    public static int medium_usage_hot = 0x7f080096;

    public static int medium_usage_key = 0x7f080097;

    public static int medium_usage_note = 0x7f080098;

    public static int medium_usage_pace = 0x7f080099;

    public static int medium_usage_value = 0x7f08009a;

    public static int monitor_account = 0x7f08009d;

    public static int monitor_checked = 0x7f08009e;

    public static int monitor_count_crit = 0x7f08009f;

    public static int monitor_count_info = 0x7f0800a0;

    public static int monitor_count_warn = 0x7f0800a1;

    public static int monitor_counts = 0x7f0800a2;

    public static int monitor_details = 0x7f0800a3;

    public static int monitor_glyph = 0x7f0800a4;

    public static int monitor_health = 0x7f0800a5;

    public static int monitor_identity = 0x7f0800a6;

    public static int monitor_list = 0x7f0800a7;

    public static int monitor_open = 0x7f0800a8;

    public static int monitor_refresh = 0x7f0800a9;

    public static int monitor_root = 0x7f0800aa;

    public static int monitor_services = 0x7f0800ab;

    public static int monitor_since = 0x7f0800ac;

    public static int monitor_status = 0x7f0800ad;

    public static int monitor_status_more = 0x7f0800ae;

    public static int monitor_title = 0x7f0800af;

    public static int resolved_chevron = 0x7f0800be;

    public static int resolved_detail = 0x7f0800bf;

    public static int resolved_glyph = 0x7f0800c0;

    public static int resolved_line = 0x7f0800c1;

    public static int resolved_title = 0x7f0800c2;

    public static int section_detail = 0x7f0800d4;

    public static int section_title = 0x7f0800d5;

    public static int strip_agent = 0x7f0800e3;

    public static int strip_agent_key = 0x7f0800e4;

    public static int strip_agent_text = 0x7f0800e5;

    public static int strip_report = 0x7f0800e6;

    public static int strip_report_key = 0x7f0800e7;

    public static int strip_report_text = 0x7f0800e8;

    public static int strip_timer = 0x7f0800e9;

    public static int tile_axis_a = 0x7f080101;

    public static int tile_axis_b = 0x7f080102;

    public static int tile_axis_end_a = 0x7f080103;

    public static int tile_axis_end_b = 0x7f080104;

    public static int tile_axis_mid_a = 0x7f080105;

    public static int tile_axis_mid_b = 0x7f080106;

    public static int tile_axis_start_a = 0x7f080107;

    public static int tile_axis_start_b = 0x7f080108;

    public static int tile_chart_a = 0x7f080109;

    public static int tile_chart_b = 0x7f08010a;

    public static int tile_chart_large_a = 0x7f08010b;

    public static int tile_chart_large_b = 0x7f08010c;

    public static int tile_chevron_a = 0x7f08010d;

    public static int tile_chevron_b = 0x7f08010e;

    public static int tile_day0_a = 0x7f08010f;

    public static int tile_day0_b = 0x7f080110;

    public static int tile_day1_a = 0x7f080111;

    public static int tile_day1_b = 0x7f080112;

    public static int tile_day2_a = 0x7f080113;

    public static int tile_day2_b = 0x7f080114;

    public static int tile_day3_a = 0x7f080115;

    public static int tile_day3_b = 0x7f080116;

    public static int tile_day4_a = 0x7f080117;

    public static int tile_day4_b = 0x7f080118;

    public static int tile_day5_a = 0x7f080119;

    public static int tile_day5_b = 0x7f08011a;

    public static int tile_day6_a = 0x7f08011b;

    public static int tile_day6_b = 0x7f08011c;

    public static int tile_days_a = 0x7f08011d;

    public static int tile_days_b = 0x7f08011e;

    public static int tile_detail_a = 0x7f08011f;

    public static int tile_detail_b = 0x7f080120;

    public static int tile_header_a = 0x7f080121;

    public static int tile_header_b = 0x7f080122;

    public static int tile_key_a = 0x7f080123;

    public static int tile_key_b = 0x7f080124;

    public static int tile_note1_a = 0x7f080125;

    public static int tile_note1_b = 0x7f080126;

    public static int tile_note2_a = 0x7f080127;

    public static int tile_note2_b = 0x7f080128;

    public static int tile_pips_a = 0x7f080129;

    public static int tile_pips_b = 0x7f08012a;

    public static int tile_root_a = 0x7f08012b;

    public static int tile_root_b = 0x7f08012c;

    public static int tile_seg_24h_a = 0x7f08012d;

    public static int tile_seg_24h_b = 0x7f08012e;

    public static int tile_seg_7d_a = 0x7f08012f;

    public static int tile_seg_7d_b = 0x7f080130;

    public static int tile_value_a = 0x7f080131;

    public static int tile_value_b = 0x7f080132;

    public static int usage_bar0_a = 0x7f08013c;

    public static int usage_bar0_b = 0x7f08013d;

    public static int usage_bar1_a = 0x7f08013e;

    public static int usage_bar1_b = 0x7f08013f;

    public static int usage_bar2_a = 0x7f080140;

    public static int usage_bar2_b = 0x7f080141;

    public static int usage_bar3_a = 0x7f080142;

    public static int usage_bar3_b = 0x7f080143;

    public static int usage_gauges_a = 0x7f080144;

    public static int usage_gauges_b = 0x7f080145;

    public static int usage_hot0_a = 0x7f080146;

    public static int usage_hot0_b = 0x7f080147;

    public static int usage_hot1_a = 0x7f080148;

    public static int usage_hot1_b = 0x7f080149;

    public static int usage_hot2_a = 0x7f08014a;

    public static int usage_hot2_b = 0x7f08014b;

    public static int usage_hot3_a = 0x7f08014c;

    public static int usage_hot3_b = 0x7f08014d;

    public static int usage_label0_a = 0x7f08014e;

    public static int usage_label0_b = 0x7f08014f;

    public static int usage_label1_a = 0x7f080150;

    public static int usage_label1_b = 0x7f080151;

    public static int usage_label2_a = 0x7f080152;

    public static int usage_label2_b = 0x7f080153;

    public static int usage_label3_a = 0x7f080154;

    public static int usage_label3_b = 0x7f080155;

    public static int usage_pace_a = 0x7f080156;

    public static int usage_pace_b = 0x7f080157;

    public static int usage_value0_a = 0x7f080158;

    public static int usage_value0_b = 0x7f080159;

    public static int usage_value1_a = 0x7f08015a;

    public static int usage_value1_b = 0x7f08015b;

    public static int usage_value2_a = 0x7f08015c;

    public static int usage_value2_b = 0x7f08015d;

    public static int usage_value3_a = 0x7f08015e;

    public static int usage_value3_b = 0x7f08015f;

    public static int widget_row = 0x7f080168;

    public static int widget_row_chevron = 0x7f080169;

    public static int widget_row_detail = 0x7f08016a;

    public static int widget_row_glyph = 0x7f08016b;

    public static int widget_row_open = 0x7f08016c;

    public static int widget_row_time = 0x7f08016d;

    public static int widget_row_title = 0x7f08016e;

    private id() {}
  }

  public static final class layout {

    public static int activity_main = 0x7f0b001c;

    public static int companion_widget = 0x7f0b001e;

    public static int companion_widget_preview = 0x7f0b001f;

    public static int owner_widget = 0x7f0b002a;

    public static int owner_widget_item = 0x7f0b002b;

    public static int owner_widget_medium = 0x7f0b002c;

    public static int owner_widget_preview = 0x7f0b002d;

    public static int owner_widget_resolved = 0x7f0b002e;

    public static int owner_widget_row = 0x7f0b002f;

    public static int owner_widget_row_expanded = 0x7f0b0030;

    public static int owner_widget_section = 0x7f0b0031;

    public static int owner_widget_strip = 0x7f0b0032;

    public static int owner_widget_tiles = 0x7f0b0033;

    private layout() {}
  }

  public static final class mipmap {

    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_round = 0x7f0c0001;

    private mipmap() {}
  }

  public static final class string {

    public static int app_name = 0x7f0d001c;

    public static int companion_widget_description = 0x7f0d0024;

    public static int companion_widget_name = 0x7f0d0025;

    public static int custom_url_scheme = 0x7f0d0026;

    public static int owner_widget_description = 0x7f0d0028;

    public static int owner_widget_name = 0x7f0d0029;

    public static int package_name = 0x7f0d002a;

    public static int title_activity_main = 0x7f0d002d;

    private string() {}
  }

  public static final class style {

    public static int AppTheme = 0x7f0e0005;

    public static int AppTheme_NoActionBar = 0x7f0e0006;

    public static int AppTheme_NoActionBarLaunch = 0x7f0e0007;

    private style() {}
  }

  public static final class xml {

    public static int backup_rules = 0x7f100000;

    public static int companion_widget_info = 0x7f100001;

    public static int config = 0x7f100002;

    public static int data_extraction_rules = 0x7f100003;

    public static int file_paths = 0x7f100004;

    public static int owner_widget_info = 0x7f100005;

    private xml() {}
  }
}
