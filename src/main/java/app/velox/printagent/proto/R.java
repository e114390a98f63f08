package app.velox.printagent.proto;

public final class R {
  private R() {
  }

  public static final class id {
    private id() {
    }

    public static int appVersion = 0x7f080049;
    public static int statusCard = 0x7f0800e6;
    public static int statusText = 0x7f0800e7;
    public static int btnSettings = 0x7f080068;

    public static int agentStateText = 0x7f080044;
    public static int agentToggle = 0x7f080045;
    public static int lastSent = 0x7f08009b;
    public static int headline = 0x7f08008d;
    public static int detail = 0x7f08007d;
    public static int printerLine = 0x7f0800bc;

    public static int btnPrimary = 0x7f08005f;
    public static int btnSecondary = 0x7f080066;
    public static int btnTertiary = 0x7f08006a;

    public static int btnAccount = 0x7f080050;
    public static int btnHistory = 0x7f08005a;
    public static int btnSchedule = 0x7f080065;
    public static int btnInfo = 0x7f08005c;

    public static int actionResult = 0x7f08002f;
    public static int btnAction = 0x7f080051;
    public static int btnPrint = 0x7f080060;
    public static int btnTestPrint = 0x7f08006b;
    public static int btnRedoPrinter = 0x7f080062;
    public static int btnRelink = 0x7f080063;
    public static int btnLocate = 0x7f08005d;
    public static int btnTechnical = 0x7f080069;

    public static int accountDialogTitle = 0x7f08002e;
    public static int accountDialogEmail = 0x7f080028;
    public static int accountDialogHint = 0x7f08002a;
    public static int accountDialogSignIn = 0x7f08002b;
    public static int btnConfirm = 0x7f080056;
    public static int confirmResult = 0x7f080075;
    public static int btnClear = 0x7f080054;
    public static int accountDialogSwitch = 0x7f08002d;
    public static int accountDialogSignOut = 0x7f08002c;
    public static int accountDialogClose = 0x7f080027;

    public static int stepCounter = 0x7f0800e9;
    public static int stepTitle = 0x7f0800eb;
    public static int stepBody = 0x7f0800e8;
    public static int stepResult = 0x7f0800ea;
    public static int routeGroup = 0x7f0800c7;
    public static int routeWifi = 0x7f0800c9;
    public static int routeSystem = 0x7f0800c8;
    public static int enrollForm = 0x7f080086;
    public static int pointCard = 0x7f0800b8;
    public static int pointCardName = 0x7f0800b9;
    public static int loginEmail = 0x7f0800a5;
    public static int loginTarget = 0x7f0800a9;
    public static int loginPassword = 0x7f0800a7;
    public static int loginPointName = 0x7f0800a8;
    public static int btnCopySupport = 0x7f080057;
    public static int btnCloud = 0x7f080055;
    public static int targetGroup = 0x7f0800fc;
    public static int targetLocal = 0x7f0800fd;
    public static int targetStaging = 0x7f0800fe;
    public static int btnEnroll = 0x7f080058;
    public static int passwordInput = 0x7f0800b6;
    public static int btnForget = 0x7f080059;
    public static int emailInput = 0x7f080084;
    public static int loginFields = 0x7f0800a6;
    public static int identityText = 0x7f080096;
    public static int placeName = 0x7f0800b7;
    public static int pointNameInput = 0x7f0800ba;
    public static int protocolGroup = 0x7f0800c0;
    public static int protocolZpl = 0x7f0800c2;
    public static int protocolTspl = 0x7f0800c1;
    public static int enrollResult = 0x7f080087;
    public static int destInfo = 0x7f08007c;
    public static int cloudStatus = 0x7f080073;
    public static int linkedSummary = 0x7f08009e;
    public static int printerText = 0x7f0800bd;
    public static int localFields = 0x7f0800a1;
    public static int hostInput = 0x7f080093;
    public static int portInput = 0x7f0800bb;
    public static int localSupabaseInput = 0x7f0800a3;
    public static int localServerInput = 0x7f0800a2;
    public static int anonKeyInput = 0x7f080048;
    public static int settingsResult = 0x7f0800db;

    public static int btnHomeTestPrint = 0x7f08005b;
    public static int btnAlt = 0x7f080052;
    public static int accountDialogEmailRow = 0x7f080029;

    public static int serviceLine = 0x7f0800d9;
    public static int serviceState = 0x7f0800da;
    public static int btnServiceToggle = 0x7f080067;
    public static int batteryBanner = 0x7f08004b;
    public static int batteryText = 0x7f08004c;
    public static int btnBatteryRelease = 0x7f080053;

    public static int btnRenameNames = 0x7f080064;
    public static int historyList = 0x7f080090;
    public static int historyEmpty = 0x7f08008f;

    public static int diagram = 0x7f08007f;
    public static int deviceInfo = 0x7f08007e;
    public static int btnProbe = 0x7f080061;
    public static int btnPoll = 0x7f08005e;
    public static int logText = 0x7f0800a4;

    public static int cloudHeader = 0x7f080071;
    public static int cloudHeaderHint = 0x7f080072;
  }

  public static final class layout {
    private layout() {
    }

    public static int activity_main = 0x7f0b001f;
    public static int activity_home = 0x7f0b001e;
    public static int activity_settings = 0x7f0b0020;
    public static int activity_history = 0x7f0b001d;
    public static int dialog_account = 0x7f0b0023;
    public static int activity_setup = 0x7f0b0021;
    public static int activity_cloud = 0x7f0b001c;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int bg_status = 0x7f070054;
    public static int bg_card = 0x7f070052;
    public static int bg_point_card = 0x7f070053;
    public static int bg_button_primary = 0x7f070051;
    public static int bg_button_outline = 0x7f070050;
    public static int bg_account = 0x7f07004f;
    public static int ic_close = 0x7f070063;
    public static int ic_launcher_background = 0x7f070064;
    public static int ic_launcher_foreground = 0x7f070065;
    public static int ic_login = 0x7f070066;
    public static int ic_node_phone = 0x7f070068;
    public static int ic_node_cloud = 0x7f070067;
    public static int ic_node_printer = 0x7f070069;
    public static int ic_swap_small = 0x7f070074;
    public static int ic_vc_mark = 0x7f070075;
    public static int ic_row_sync = 0x7f070072;
    public static int ic_row_print = 0x7f070071;
    public static int ic_row_check = 0x7f07006a;
    public static int ic_row_logout = 0x7f07006e;
    public static int ic_row_copy = 0x7f07006b;
    public static int ic_row_edit = 0x7f07006c;
    public static int ic_row_info = 0x7f07006d;
    public static int ic_row_pause = 0x7f07006f;
    public static int ic_row_play = 0x7f070070;
    public static int ic_stat_print = 0x7f070073;
  }

  public static final class mipmap {
    private mipmap() {
    }
    public static int ic_launcher = 0x7f0c0000;
  }

  public static final class string {
    private string() {
    }
    public static int app_name = 0x7f0d001c;
  }

  public static final class color {
    private color() {
    }

    public static int vc_teal = 0x7f050068;
    public static int vc_teal_soft = 0x7f05006a;
    public static int vc_teal_ink = 0x7f050069;
    public static int vc_yellow = 0x7f05006d;
    public static int vc_yellow_dark = 0x7f05006e;
    public static int vc_yellow_ink = 0x7f05006f;
    public static int vc_yellow_soft = 0x7f050070;
    public static int vc_black = 0x7f05005a;
    public static int vc_black_muted = 0x7f05005b;
    public static int vc_background = 0x7f050059;
    public static int vc_surface = 0x7f050067;
    public static int vc_text = 0x7f05006b;
    public static int vc_text_muted = 0x7f05006c;
    public static int vc_divider = 0x7f05005d;
    public static int vc_disabled = 0x7f05005c;
    public static int vc_state_ok = 0x7f050065;
    public static int vc_state_warn = 0x7f050066;
    public static int vc_state_error = 0x7f050063;
    public static int vc_state_info = 0x7f050064;
    public static int vc_link_wait = 0x7f050060;
    public static int vc_link_ok = 0x7f05005f;
    public static int vc_link_off = 0x7f05005e;
    public static int vc_node_off = 0x7f050061;
    public static int vc_node_off_icon = 0x7f050062;
  }

  public static final class style {
    private style() {
    }
    public static int Theme_Proto = 0x7f0e010a;

    public static int VcCard = 0x7f0e0114;
    public static int VcSection = 0x7f0e0117;
    public static int VcRowText = 0x7f0e0116;

    public static int VcRowButton = 0x7f0e0115;
  }
}
