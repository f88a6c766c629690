package net.valdenor.flutter_platform_alert;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int abort = 2131820571;
    public static int cancel = 2131820587;
    public static int continue_button = 2131820608;
    public static int ignore = 2131820635;
    public static int no = 2131820637;
    public static int ok = 2131820639;
    public static int retry = 2131820642;
    public static int try_again = 2131820646;
    public static int yes = 2131820653;
  }

  public static final class style {
    private style() {}

    public static int AlertDialogCustom = 2131886082;
  }
}
