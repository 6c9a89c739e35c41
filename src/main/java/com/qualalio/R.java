package com.qualalio;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f0600bf;

    public static int splash_background = 0x7f060454;
  }

  public static final class drawable {
    private drawable() {}

    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f0801b5;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f0801b6;

    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f0801b7;

    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f0801b8;

    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f0801b9;

    public static int rn_edit_text_material = 0x7f0801cb;

    public static int splash_logo = 0x7f0801cd;

    public static int src_assets_brand_logo2 = 0x7f0801ce;

    public static int src_assets_brand_lokalokeylogo = 0x7f0801cf;

    public static int src_assets_game_figma_ic_back = 0x7f0801d0;

    public static int src_assets_game_figma_ic_chat = 0x7f0801d1;

    public static int src_assets_game_figma_ic_coin = 0x7f0801d2;

    public static int src_assets_game_figma_ic_coinv2 = 0x7f0801d3;

    public static int src_assets_game_figma_ic_emoji = 0x7f0801d4;

    public static int src_assets_game_figma_ic_gift = 0x7f0801d5;

    public static int src_assets_game_figma_ic_info = 0x7f0801d6;

    public static int src_assets_game_figma_ic_mic = 0x7f0801d7;

    public static int src_assets_game_figma_ic_minimize = 0x7f0801d8;

    public static int src_assets_game_figma_ic_pair_open = 0x7f0801d9;

    public static int src_assets_game_figma_ic_pair_sort = 0x7f0801da;

    public static int src_assets_game_figma_ic_plus = 0x7f0801db;

    public static int src_assets_game_figma_ic_process = 0x7f0801dc;

    public static int src_assets_game_figma_ic_recall = 0x7f0801dd;

    public static int src_assets_game_figma_ic_series_open = 0x7f0801de;

    public static int src_assets_game_figma_ic_series_sort = 0x7f0801df;

    public static int src_assets_game_figma_ic_speaker = 0x7f0801e0;

    public static int src_assets_game_figma_ic_trophy = 0x7f0801e1;

    public static int src_assets_game_figma_rack_player_base = 0x7f0801e2;

    public static int src_assets_game_figma_table_felt = 0x7f0801e3;

    public static int src_assets_game_figma_tiles_back = 0x7f0801e4;

    public static int src_assets_game_figma_tiles_black_1 = 0x7f0801e5;

    public static int src_assets_game_figma_tiles_black_10 = 0x7f0801e6;

    public static int src_assets_game_figma_tiles_black_11 = 0x7f0801e7;

    public static int src_assets_game_figma_tiles_black_12 = 0x7f0801e8;

    public static int src_assets_game_figma_tiles_black_13 = 0x7f0801e9;

    public static int src_assets_game_figma_tiles_black_2 = 0x7f0801ea;

    public static int src_assets_game_figma_tiles_black_3 = 0x7f0801eb;

    public static int src_assets_game_figma_tiles_black_4 = 0x7f0801ec;

    public static int src_assets_game_figma_tiles_black_5 = 0x7f0801ed;

    public static int src_assets_game_figma_tiles_black_6 = 0x7f0801ee;

    public static int src_assets_game_figma_tiles_black_7 = 0x7f0801ef;

    public static int src_assets_game_figma_tiles_black_8 = 0x7f0801f0;

    public static int src_assets_game_figma_tiles_black_9 = 0x7f0801f1;

    public static int src_assets_game_figma_tiles_blue_1 = 0x7f0801f2;

    public static int src_assets_game_figma_tiles_blue_10 = 0x7f0801f3;

    public static int src_assets_game_figma_tiles_blue_11 = 0x7f0801f4;

    public static int src_assets_game_figma_tiles_blue_12 = 0x7f0801f5;

    public static int src_assets_game_figma_tiles_blue_13 = 0x7f0801f6;

    public static int src_assets_game_figma_tiles_blue_2 = 0x7f0801f7;

    public static int src_assets_game_figma_tiles_blue_3 = 0x7f0801f8;

    public static int src_assets_game_figma_tiles_blue_4 = 0x7f0801f9;

    public static int src_assets_game_figma_tiles_blue_5 = 0x7f0801fa;

    public static int src_assets_game_figma_tiles_blue_6 = 0x7f0801fb;

    public static int src_assets_game_figma_tiles_blue_7 = 0x7f0801fc;

    public static int src_assets_game_figma_tiles_blue_8 = 0x7f0801fd;

    public static int src_assets_game_figma_tiles_blue_9 = 0x7f0801fe;

    public static int src_assets_game_figma_tiles_joker = 0x7f0801ff;

    public static int src_assets_game_figma_tiles_red_1 = 0x7f080200;

    public static int src_assets_game_figma_tiles_red_10 = 0x7f080201;

    public static int src_assets_game_figma_tiles_red_11 = 0x7f080202;

    public static int src_assets_game_figma_tiles_red_12 = 0x7f080203;

    public static int src_assets_game_figma_tiles_red_13 = 0x7f080204;

    public static int src_assets_game_figma_tiles_red_2 = 0x7f080205;

    public static int src_assets_game_figma_tiles_red_3 = 0x7f080206;

    public static int src_assets_game_figma_tiles_red_4 = 0x7f080207;

    public static int src_assets_game_figma_tiles_red_5 = 0x7f080208;

    public static int src_assets_game_figma_tiles_red_6 = 0x7f080209;

    public static int src_assets_game_figma_tiles_red_7 = 0x7f08020a;

    public static int src_assets_game_figma_tiles_red_8 = 0x7f08020b;

    public static int src_assets_game_figma_tiles_red_9 = 0x7f08020c;

    public static int src_assets_game_figma_tiles_yellow_1 = 0x7f08020d;

    public static int src_assets_game_figma_tiles_yellow_10 = 0x7f08020e;

    public static int src_assets_game_figma_tiles_yellow_11 = 0x7f08020f;

    public static int src_assets_game_figma_tiles_yellow_12 = 0x7f080210;

    public static int src_assets_game_figma_tiles_yellow_13 = 0x7f080211;

    public static int src_assets_game_figma_tiles_yellow_2 = 0x7f080212;

    public static int src_assets_game_figma_tiles_yellow_3 = 0x7f080213;

    public static int src_assets_game_figma_tiles_yellow_4 = 0x7f080214;

    public static int src_assets_game_figma_tiles_yellow_5 = 0x7f080215;

    public static int src_assets_game_figma_tiles_yellow_6 = 0x7f080216;

    public static int src_assets_game_figma_tiles_yellow_7 = 0x7f080217;

    public static int src_assets_game_figma_tiles_yellow_8 = 0x7f080218;

    public static int src_assets_game_figma_tiles_yellow_9 = 0x7f080219;

    public static int src_assets_game_rack_wood = 0x7f08021a;

    public static int src_assets_game_tiles3d_back = 0x7f08021b;

    public static int src_assets_game_tiles3d_black_1 = 0x7f08021c;

    public static int src_assets_game_tiles3d_black_10 = 0x7f08021d;

    public static int src_assets_game_tiles3d_black_11 = 0x7f08021e;

    public static int src_assets_game_tiles3d_black_12 = 0x7f08021f;

    public static int src_assets_game_tiles3d_black_13 = 0x7f080220;

    public static int src_assets_game_tiles3d_black_2 = 0x7f080221;

    public static int src_assets_game_tiles3d_black_3 = 0x7f080222;

    public static int src_assets_game_tiles3d_black_4 = 0x7f080223;

    public static int src_assets_game_tiles3d_black_5 = 0x7f080224;

    public static int src_assets_game_tiles3d_black_6 = 0x7f080225;

    public static int src_assets_game_tiles3d_black_7 = 0x7f080226;

    public static int src_assets_game_tiles3d_black_8 = 0x7f080227;

    public static int src_assets_game_tiles3d_black_9 = 0x7f080228;

    public static int src_assets_game_tiles3d_blue_1 = 0x7f080229;

    public static int src_assets_game_tiles3d_blue_10 = 0x7f08022a;

    public static int src_assets_game_tiles3d_blue_11 = 0x7f08022b;

    public static int src_assets_game_tiles3d_blue_12 = 0x7f08022c;

    public static int src_assets_game_tiles3d_blue_13 = 0x7f08022d;

    public static int src_assets_game_tiles3d_blue_2 = 0x7f08022e;

    public static int src_assets_game_tiles3d_blue_3 = 0x7f08022f;

    public static int src_assets_game_tiles3d_blue_4 = 0x7f080230;

    public static int src_assets_game_tiles3d_blue_5 = 0x7f080231;

    public static int src_assets_game_tiles3d_blue_6 = 0x7f080232;

    public static int src_assets_game_tiles3d_blue_7 = 0x7f080233;

    public static int src_assets_game_tiles3d_blue_8 = 0x7f080234;

    public static int src_assets_game_tiles3d_blue_9 = 0x7f080235;

    public static int src_assets_game_tiles3d_joker = 0x7f080236;

    public static int src_assets_game_tiles3d_red_1 = 0x7f080237;

    public static int src_assets_game_tiles3d_red_10 = 0x7f080238;

    public static int src_assets_game_tiles3d_red_11 = 0x7f080239;

    public static int src_assets_game_tiles3d_red_12 = 0x7f08023a;

    public static int src_assets_game_tiles3d_red_13 = 0x7f08023b;

    public static int src_assets_game_tiles3d_red_2 = 0x7f08023c;

    public static int src_assets_game_tiles3d_red_3 = 0x7f08023d;

    public static int src_assets_game_tiles3d_red_4 = 0x7f08023e;

    public static int src_assets_game_tiles3d_red_5 = 0x7f08023f;

    public static int src_assets_game_tiles3d_red_6 = 0x7f080240;

    public static int src_assets_game_tiles3d_red_7 = 0x7f080241;

    public static int src_assets_game_tiles3d_red_8 = 0x7f080242;

    public static int src_assets_game_tiles3d_red_9 = 0x7f080243;

    public static int src_assets_game_tiles3d_s_black_1 = 0x7f080244;

    public static int src_assets_game_tiles3d_s_black_10 = 0x7f080245;

    public static int src_assets_game_tiles3d_s_black_11 = 0x7f080246;

    public static int src_assets_game_tiles3d_s_black_12 = 0x7f080247;

    public static int src_assets_game_tiles3d_s_black_13 = 0x7f080248;

    public static int src_assets_game_tiles3d_s_black_2 = 0x7f080249;

    public static int src_assets_game_tiles3d_s_black_3 = 0x7f08024a;

    public static int src_assets_game_tiles3d_s_black_4 = 0x7f08024b;

    public static int src_assets_game_tiles3d_s_black_5 = 0x7f08024c;

    public static int src_assets_game_tiles3d_s_black_6 = 0x7f08024d;

    public static int src_assets_game_tiles3d_s_black_7 = 0x7f08024e;

    public static int src_assets_game_tiles3d_s_black_8 = 0x7f08024f;

    public static int src_assets_game_tiles3d_s_black_9 = 0x7f080250;

    public static int src_assets_game_tiles3d_s_blue_1 = 0x7f080251;

    public static int src_assets_game_tiles3d_s_blue_10 = 0x7f080252;

    public static int src_assets_game_tiles3d_s_blue_11 = 0x7f080253;

    public static int src_assets_game_tiles3d_s_blue_12 = 0x7f080254;

    public static int src_assets_game_tiles3d_s_blue_13 = 0x7f080255;

    public static int src_assets_game_tiles3d_s_blue_2 = 0x7f080256;

    public static int src_assets_game_tiles3d_s_blue_3 = 0x7f080257;

    public static int src_assets_game_tiles3d_s_blue_4 = 0x7f080258;

    public static int src_assets_game_tiles3d_s_blue_5 = 0x7f080259;

    public static int src_assets_game_tiles3d_s_blue_6 = 0x7f08025a;

    public static int src_assets_game_tiles3d_s_blue_7 = 0x7f08025b;

    public static int src_assets_game_tiles3d_s_blue_8 = 0x7f08025c;

    public static int src_assets_game_tiles3d_s_blue_9 = 0x7f08025d;

    public static int src_assets_game_tiles3d_s_joker = 0x7f08025e;

    public static int src_assets_game_tiles3d_s_red_1 = 0x7f08025f;

    public static int src_assets_game_tiles3d_s_red_10 = 0x7f080260;

    public static int src_assets_game_tiles3d_s_red_11 = 0x7f080261;

    public static int src_assets_game_tiles3d_s_red_12 = 0x7f080262;

    public static int src_assets_game_tiles3d_s_red_13 = 0x7f080263;

    public static int src_assets_game_tiles3d_s_red_2 = 0x7f080264;

    public static int src_assets_game_tiles3d_s_red_3 = 0x7f080265;

    public static int src_assets_game_tiles3d_s_red_4 = 0x7f080266;

    public static int src_assets_game_tiles3d_s_red_5 = 0x7f080267;

    public static int src_assets_game_tiles3d_s_red_6 = 0x7f080268;

    public static int src_assets_game_tiles3d_s_red_7 = 0x7f080269;

    public static int src_assets_game_tiles3d_s_red_8 = 0x7f08026a;

    public static int src_assets_game_tiles3d_s_red_9 = 0x7f08026b;

    public static int src_assets_game_tiles3d_s_yellow_1 = 0x7f08026c;

    public static int src_assets_game_tiles3d_s_yellow_10 = 0x7f08026d;

    public static int src_assets_game_tiles3d_s_yellow_11 = 0x7f08026e;

    public static int src_assets_game_tiles3d_s_yellow_12 = 0x7f08026f;

    public static int src_assets_game_tiles3d_s_yellow_13 = 0x7f080270;

    public static int src_assets_game_tiles3d_s_yellow_2 = 0x7f080271;

    public static int src_assets_game_tiles3d_s_yellow_3 = 0x7f080272;

    public static int src_assets_game_tiles3d_s_yellow_4 = 0x7f080273;

    public static int src_assets_game_tiles3d_s_yellow_5 = 0x7f080274;

    public static int src_assets_game_tiles3d_s_yellow_6 = 0x7f080275;

    public static int src_assets_game_tiles3d_s_yellow_7 = 0x7f080276;

    public static int src_assets_game_tiles3d_s_yellow_8 = 0x7f080277;

    public static int src_assets_game_tiles3d_s_yellow_9 = 0x7f080278;

    public static int src_assets_game_tiles3d_yellow_1 = 0x7f080279;

    public static int src_assets_game_tiles3d_yellow_10 = 0x7f08027a;

    public static int src_assets_game_tiles3d_yellow_11 = 0x7f08027b;

    public static int src_assets_game_tiles3d_yellow_12 = 0x7f08027c;

    public static int src_assets_game_tiles3d_yellow_13 = 0x7f08027d;

    public static int src_assets_game_tiles3d_yellow_2 = 0x7f08027e;

    public static int src_assets_game_tiles3d_yellow_3 = 0x7f08027f;

    public static int src_assets_game_tiles3d_yellow_4 = 0x7f080280;

    public static int src_assets_game_tiles3d_yellow_5 = 0x7f080281;

    public static int src_assets_game_tiles3d_yellow_6 = 0x7f080282;

    public static int src_assets_game_tiles3d_yellow_7 = 0x7f080283;

    public static int src_assets_game_tiles3d_yellow_8 = 0x7f080284;

    public static int src_assets_game_tiles3d_yellow_9 = 0x7f080285;

    public static int src_assets_home_player1 = 0x7f080286;

    public static int src_assets_home_player2 = 0x7f080287;

    public static int src_assets_home_player3 = 0x7f080288;

    public static int src_assets_home_quicktablehero = 0x7f080289;

    public static int src_assets_lobby_figma_app_logo = 0x7f08028a;

    public static int src_assets_lobby_figma_lobby_bg = 0x7f08028b;

    public static int src_assets_profile_defaultf = 0x7f08028c;

    public static int src_assets_profile_defaultm = 0x7f08028d;

    public static int src_assets_store_chipproductsatlasv2 = 0x7f08028e;

    public static int src_assets_tables_avatars_avatarbeanie = 0x7f08028f;

    public static int src_assets_tables_avatars_avatarblue = 0x7f080290;

    public static int src_assets_tables_avatars_avatarbrunette = 0x7f080291;

    public static int src_assets_tables_avatars_avatarglasses = 0x7f080292;

    public static int src_assets_tables_avatars_avatarglassesv2 = 0x7f080293;

    public static int src_assets_tables_avatars_avatarman = 0x7f080294;

    public static int src_assets_tables_avatars_avatarmanv2 = 0x7f080295;

    public static int src_assets_tables_avatars_avatarparty = 0x7f080296;

    public static int src_assets_tables_avatars_avatarredhead = 0x7f080297;

    public static int src_assets_tables_avatars_avatarsunglasses = 0x7f080298;

    public static int src_assets_tables_bannertablev2 = 0x7f080299;

    public static int src_assets_tables_cardtable = 0x7f08029a;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0b0049;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f100000;

    public static int ic_launcher_background = 0x7f100001;

    public static int ic_launcher_foreground = 0x7f100002;

    public static int ic_launcher_round = 0x7f100003;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 0x7f120003;

    public static int kn_tile_click_0 = 0x7f120004;

    public static int kn_tile_click_1 = 0x7f120005;

    public static int kn_tile_click_2 = 0x7f120006;

    public static int kn_tile_click_3 = 0x7f120007;

    public static int kn_tile_click_4 = 0x7f120008;

    public static int kn_tile_table_0 = 0x7f120009;

    public static int kn_tile_table_1 = 0x7f12000a;

    public static int kn_tile_table_2 = 0x7f12000b;

    public static int kn_tile_table_3 = 0x7f12000c;

    public static int kn_tile_table_4 = 0x7f12000d;

    public static int kn_tile_wood_0 = 0x7f12000e;

    public static int kn_tile_wood_1 = 0x7f12000f;

    public static int kn_tile_wood_2 = 0x7f120010;

    public static int kn_tile_wood_3 = 0x7f120011;

    public static int kn_tile_wood_4 = 0x7f120012;

    public static int music_menu = 0x7f120013;

    public static int sfx_card_collect_0 = 0x7f120014;

    public static int sfx_card_collect_1 = 0x7f120015;

    public static int sfx_card_collect_2 = 0x7f120016;

    public static int sfx_card_flip_0 = 0x7f120017;

    public static int sfx_card_flip_1 = 0x7f120018;

    public static int sfx_card_flip_2 = 0x7f120019;

    public static int sfx_card_place_0 = 0x7f12001a;

    public static int sfx_card_place_1 = 0x7f12001b;

    public static int sfx_card_place_2 = 0x7f12001c;

    public static int sfx_card_place_3 = 0x7f12001d;

    public static int sfx_card_place_4 = 0x7f12001e;

    public static int sfx_card_plus = 0x7f12001f;

    public static int sfx_card_reverse = 0x7f120020;

    public static int sfx_card_shuffle = 0x7f120021;

    public static int sfx_card_skip = 0x7f120022;

    public static int sfx_card_slide_0 = 0x7f120023;

    public static int sfx_card_slide_1 = 0x7f120024;

    public static int sfx_card_slide_2 = 0x7f120025;

    public static int sfx_card_slide_3 = 0x7f120026;

    public static int sfx_card_slide_4 = 0x7f120027;

    public static int sfx_card_start = 0x7f120028;

    public static int sfx_card_wild = 0x7f120029;

    public static int sfx_countdown = 0x7f12002a;

    public static int sfx_countdown_final = 0x7f12002b;

    public static int sfx_day = 0x7f12002c;

    public static int sfx_ding = 0x7f12002d;

    public static int sfx_discard = 0x7f12002e;

    public static int sfx_draw = 0x7f12002f;

    public static int sfx_gavel = 0x7f120030;

    public static int sfx_join = 0x7f120031;

    public static int sfx_lose = 0x7f120032;

    public static int sfx_night = 0x7f120033;

    public static int sfx_okey = 0x7f120034;

    public static int sfx_open = 0x7f120035;

    public static int sfx_pisti = 0x7f120036;

    public static int sfx_ready = 0x7f120037;

    public static int sfx_reveal = 0x7f120038;

    public static int sfx_shuffle = 0x7f120039;

    public static int sfx_start = 0x7f12003a;

    public static int sfx_start_chime = 0x7f12003b;

    public static int sfx_toll = 0x7f12003c;

    public static int sfx_win = 0x7f12003d;

    public static int ui_celebrate = 0x7f12003e;

    public static int ui_coin = 0x7f12003f;

    public static int ui_coins = 0x7f120040;

    public static int ui_error = 0x7f120041;

    public static int ui_gift = 0x7f120042;

    public static int ui_notify = 0x7f120043;

    public static int ui_ob1 = 0x7f120044;

    public static int ui_ob2 = 0x7f120045;

    public static int ui_ob3 = 0x7f120046;

    public static int ui_ob4 = 0x7f120047;

    public static int ui_pop = 0x7f120048;

    public static int ui_reward = 0x7f120049;

    public static int ui_swipe = 0x7f12004a;

    public static int ui_tap = 0x7f12004b;

    public static int ui_tick = 0x7f12004c;

    public static int ui_whoosh = 0x7f12004d;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f13001d;

    public static int facebook_app_id = 0x7f1300d5;

    public static int facebook_client_token = 0x7f1300d6;

    public static int fb_login_protocol_scheme = 0x7f1300d7;

    public static int gcm_defaultSenderId = 0x7f1300d9;

    public static int google_api_key = 0x7f1300da;

    public static int google_app_id = 0x7f1300db;

    public static int google_crash_reporting_api_key = 0x7f1300dc;

    public static int google_storage_bucket = 0x7f1300dd;

    public static int project_id = 0x7f130163;

    public static int react_native_dev_server_ip = 0x7f130165;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f14000d;

    public static int Theme_App_Starting = 0x7f140295;
  }

  public static final class xml {
    private xml() {}

    public static int selfupdate_paths = 0x7f160009;
  }
}
