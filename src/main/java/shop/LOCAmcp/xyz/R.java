package shop.LOCAmcp.xyz;

public final class R {
  public static final class xml {
    public static final int method=0x7f070000, shortcuts=0x7f070001, widget_info=0x7f070002;
  }
  public static final class style {
    public static final int AppTheme=0x7f060000, Field=0x7f060001, Label=0x7f060002;
  }
  public static final class string {
    public static final int app_name = 0x7f050000;
    public static final int sc_battery_long = 0x7f050001;
    public static final int sc_battery_short = 0x7f050002;
    public static final int sc_chat_long = 0x7f050003;
    public static final int sc_chat_short = 0x7f050004;
    public static final int sc_shot_long = 0x7f050005;
    public static final int sc_shot_short = 0x7f050006;
  }
  public static final class layout {
    public static final int activity_chat = 0x7f040000;
    public static final int activity_main = 0x7f040001;
    public static final int activity_privacy = 0x7f040002;
    public static final int activity_splash = 0x7f040003;
    public static final int activity_tutorial = 0x7f040004;
    public static final int activity_web = 0x7f040005;
    public static final int float_ball = 0x7f040006;
    public static final int float_chat = 0x7f040007;
    public static final int item_msg = 0x7f040008;
    public static final int item_msg_ai = 0x7f040009;
    public static final int item_msg_info = 0x7f04000a;
    public static final int item_msg_me = 0x7f04000b;
    public static final int item_msg_tool = 0x7f04000c;
    public static final int widget_status = 0x7f04000d;
    public static final int widget_status_dark = 0x7f04000e;
  }
  public static final class id {
    public static final int attBox=0x7f030000, attClear=0x7f030001, attName=0x7f030002;
    public static final int ball=0x7f030003, ballLabel=0x7f030004, ballPill=0x7f030005, ballPreview=0x7f030006, ballRoot=0x7f030007;
    public static final int btnAccent=0x7f030008, btnActivate=0x7f030009, btnAttach=0x7f03000a, btnBack=0x7f03000b;
    public static final int btnBackupNow=0x7f03000c, btnBattery=0x7f03000d, btnBuyDiamond=0x7f03000e, btnBuyGlory=0x7f03000f;
    public static final int btnChat=0x7f030010, btnClear=0x7f030011, btnClose=0x7f030012, btnConsole=0x7f030013;
    public static final int btnCrash=0x7f030014, btnDetect=0x7f030015, btnExport=0x7f030016, btnFetchModel=0x7f030017;
    public static final int btnGrant=0x7f030018, btnGroups=0x7f030019, btnImport=0x7f03001a, btnJump=0x7f03001b;
    public static final int btnLogs=0x7f03001c, btnMemory=0x7f03001d, btnModel=0x7f03001e, btnMore=0x7f03001f;
    public static final int btnMoreBox=0x7f030020, btnPersona=0x7f030021, btnPrivacy=0x7f030022, btnProvider=0x7f030023;
    public static final int btnResetWin=0x7f030024, btnRetry=0x7f030025, btnRootTest=0x7f030026, btnSave=0x7f030027;
    public static final int btnSessions=0x7f030028, btnStart=0x7f030029, btnStop=0x7f03002a, btnTestAi=0x7f03002b;
    public static final int btnTestMcp=0x7f03002c, btnTts=0x7f03002d, btnTutorial=0x7f03002e;
    public static final int cardPerm=0x7f03002f, dot=0x7f030030, dotStatus=0x7f030031, emptyBox=0x7f030032;
    public static final int etAiUrl=0x7f030033, etKey=0x7f030034, etMaxTokens=0x7f030035, etMcp=0x7f030036;
    public static final int etModel=0x7f030037, etModel2=0x7f030038, etSys=0x7f030039, etToken=0x7f03003a;
    public static final int fcBar=0x7f03003b, fcClear=0x7f03003c, fcExit=0x7f03003d, fcFull=0x7f03003e, fcInput=0x7f03003f;
    public static final int fcList=0x7f030040, fcMenu=0x7f030041, fcMin=0x7f030042, fcResize=0x7f030043;
    public static final int fcRoot=0x7f030044, fcSend=0x7f030045, fcTitle=0x7f030046;
    public static final int input=0x7f030047, list=0x7f030048, mainScroll=0x7f030049, moreBox=0x7f03004a;
    public static final int opCopy=0x7f03004b, opRead=0x7f03004c, opRegen=0x7f03004d, opRow=0x7f03004e;
    public static final int sbSize=0x7f03004f, send=0x7f030050, spModel=0x7f030051, spModule=0x7f030052;
    public static final int splashLogo=0x7f030053, splashName=0x7f030054, splashSlogan=0x7f030055, splashSpin=0x7f030056, splashTip=0x7f030057;
    public static final int swAutoBackup=0x7f030058, swAutoRestart=0x7f030059, swBall=0x7f03005a, swBoot=0x7f03005b;
    public static final int swConfirm=0x7f03005c, swDark=0x7f03005d, swFallback=0x7f03005e, swStream=0x7f03005f;
    public static final int tutBox=0x7f030060, tvGroups=0x7f030061, tvMemory=0x7f030062, tvModule=0x7f030063;
    public static final int tvMsg=0x7f030064, tvMyCard=0x7f030065, tvPersona=0x7f030066, tvPrivacy=0x7f030067;
    public static final int tvProvider=0x7f030068, tvSize=0x7f030069, tvStatus=0x7f03006a, tvStep=0x7f03006b;
    public static final int tvTier=0x7f03006c, tvTitle=0x7f03006d, tvUpdate=0x7f03006e;
    public static final int wClose=0x7f03006f, wCopy=0x7f030070, wOuter=0x7f030071, wProgress=0x7f030072;
    public static final int wRefresh=0x7f030073, wRoot=0x7f030074, wStatus=0x7f030075, wTitle=0x7f030076, wUrl=0x7f030077;
    public static final int web=0x7f030078;
  }
  public static final class drawable {
    public static final int avatar_ai=0x7f020000, avatar_ai_dark=0x7f020001, ball_bg=0x7f020002, ball_glow=0x7f020003;
    public static final int ball_mini_bg=0x7f020004, ball_ring=0x7f020005, bar_accent=0x7f020006, btn_danger=0x7f020007;
    public static final int btn_exit_bg=0x7f020008, btn_ghost=0x7f020009, btn_ghost_dark=0x7f02000a, btn_mini_dark=0x7f02000b;
    public static final int btn_mini_red=0x7f02000c, btn_primary=0x7f02000d, btn_small_bg=0x7f02000e, bubble_ai=0x7f02000f;
    public static final int bubble_ai_dark=0x7f020010, bubble_me=0x7f020011, bubble_me_dark=0x7f020012, bubble_tool=0x7f020013;
    public static final int bubble_tool_dark=0x7f020014, card=0x7f020015, card_dark=0x7f020016, chip_accent=0x7f020017;
    public static final int chip_accent_dark=0x7f020018, dot_logic=0x7f020019, dot_off=0x7f02001a, dot_on=0x7f02001b;
    public static final int ic_add_circle=0x7f02001c, ic_arrow_down=0x7f02001d, ic_arrow_up=0x7f02001e, ic_attach=0x7f02001f;
    public static final int ic_back=0x7f020020, ic_ball_dot=0x7f020021, ic_ball_logo=0x7f020022, ic_bug=0x7f020023;
    public static final int ic_chat=0x7f020024, ic_close=0x7f020025, ic_copy=0x7f020026, ic_fullscreen=0x7f020027;
    public static final int ic_gift=0x7f020028, ic_key=0x7f020029, ic_launcher=0x7f02002a, ic_minimize=0x7f02002b;
    public static final int ic_more_vert=0x7f02002c, ic_public=0x7f02002d, ic_refresh=0x7f02002e, ic_send=0x7f02002f;
    public static final int ic_splash_logo=0x7f020030, ic_stop=0x7f020031, ic_volume=0x7f020032, input_bg=0x7f020033;
    public static final int input_round=0x7f020034, input_round_dark=0x7f020035, panel_bg=0x7f020036, panel_bottom=0x7f020037;
    public static final int panel_bottom_dark=0x7f020038, panel_dark_bg=0x7f020039, panel_top=0x7f02003a, panel_top_dark=0x7f02003b;
    public static final int resize_grip=0x7f02003c, send_circle=0x7f02003d, send_circle2=0x7f02003e, send_pill=0x7f02003f;
    public static final int splash_halo=0x7f020040;
  }
  public static final class color {
    public static final int accent=0x7f010000, accentDark=0x7f010001, accentLine=0x7f010002, accentSoft=0x7f010003;
    public static final int ai_text=0x7f010004, ai_text_dark=0x7f010005, avatar_bg=0x7f010006, avatar_bg_dark=0x7f010007;
    public static final int bg=0x7f010008, bg_dark=0x7f010009, border=0x7f01000a, border2=0x7f01000b;
    public static final int border2_dark=0x7f01000c, border_dark=0x7f01000d;
    public static final int colorAccent=0x7f01000e, colorPrimary=0x7f01000f, colorPrimaryDark=0x7f010010;
    public static final int hint=0x7f010011, hint_dark=0x7f010012, me_bubble=0x7f010013, me_bubble_dark=0x7f010014;
    public static final int surface=0x7f010015, surface2=0x7f010016, surface2_dark=0x7f010017, surface_dark=0x7f010018;
    public static final int text=0x7f010019, text2=0x7f01001a, text2_dark=0x7f01001b, text3=0x7f01001c;
    public static final int text3_dark=0x7f01001d, text4=0x7f01001e, text4_dark=0x7f01001f, text_dark=0x7f010020;
    public static final int tool_bg=0x7f010021, tool_bg_dark=0x7f010022, tool_text=0x7f010023, tool_text2=0x7f010024;
    public static final int tool_text2_dark=0x7f010025, tool_text_dark=0x7f010026, white=0x7f010027;
  }
}
