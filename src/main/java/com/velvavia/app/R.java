package com.velvavia.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int velvavia_icon_background = 0x7f050039;
  }

  public static final class drawable {
    private drawable() {}

    public static int velvavia_icon = 0x7f07005e;
  }

  public static final class id {
    private id() {}

    public static int recovery_choose_file = 0x7f080078;
    public static int recovery_document = 0x7f080079;
    public static int recovery_import = 0x7f08007a;
    public static int recovery_retry = 0x7f08007b;
    public static int recovery_status = 0x7f08007c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0d001d;
    public static int asset_statements = 0x7f0d001e;
    public static int browser_install = 0x7f0d001f;
    public static int browser_install_unavailable = 0x7f0d0020;
    public static int browser_settings = 0x7f0d0021;
    public static int browser_unavailable_body = 0x7f0d0022;
    public static int browser_unavailable_title = 0x7f0d0023;
    public static int browser_update = 0x7f0d0024;
    public static int browser_update_body = 0x7f0d0025;
    public static int browser_update_title = 0x7f0d0026;
    public static int close = 0x7f0d002e;
    public static int loading = 0x7f0d0033;
    public static int payment_amount = 0x7f0d0037;
    public static int payment_bank_help = 0x7f0d0038;
    public static int payment_completed = 0x7f0d0039;
    public static int payment_expired = 0x7f0d003a;
    public static int payment_invalid = 0x7f0d003b;
    public static int payment_loading = 0x7f0d003c;
    public static int payment_network_error = 0x7f0d003d;
    public static int payment_not_completed = 0x7f0d003e;
    public static int payment_pending = 0x7f0d003f;
    public static int payment_processing = 0x7f0d0040;
    public static int payment_return = 0x7f0d0041;
    public static int payment_title = 0x7f0d0042;
    public static int payment_unknown = 0x7f0d0043;
    public static int payment_unsupported = 0x7f0d0044;
    public static int recovery_body = 0x7f0d004a;
    public static int recovery_choose_file = 0x7f0d004b;
    public static int recovery_document_body = 0x7f0d004c;
    public static int recovery_document_hint = 0x7f0d004d;
    public static int recovery_document_label = 0x7f0d004e;
    public static int recovery_import = 0x7f0d004f;
    public static int recovery_imported = 0x7f0d0050;
    public static int recovery_invalid = 0x7f0d0051;
    public static int recovery_offline_hint = 0x7f0d0052;
    public static int recovery_picker_unavailable = 0x7f0d0053;
    public static int recovery_retry = 0x7f0d0054;
    public static int recovery_title = 0x7f0d0055;
    public static int recovery_verifying = 0x7f0d0056;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f0e0005;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f100000;
  }
}
