package pl.fenlanix.sensors;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int background = 0x7f020000;
    public static int foreground = 0x7f020001;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ico = 0x7f050000;
  }

  public static final class menu {
    private menu() {}
    public static int sensors = 0x7f040000;
  }

  public static final class id {
    private id() {}
    public static int promotionKeys = 0x7f030000;
    public static int send = 0x7f030001;
  }

  public static final class string {
    private string() {}
    public static int app_name = 0x7f060001;

    public static int accelerometr = 0x7f060000;
    public static int cisnienie = 0x7f060002;
    public static int close = 0x7f060003;
    public static int magnetometr = 0x7f060005;
    public static int gyroscope = 0x7f060004;

    public static int promotionKeys = 0x7f060006;
    public static int send = 0x7f060007;
  }

  public static final class color {
    private color() {}
    public static int Card = 0x7f090000;
    public static int Text = 0x7f090001;
    public static int Tlo = 0x7f090002;
  }

  public static final class style {
    private style() {}
    public static int VehicleVibrationAnalyzer = 0x7f070000;
  }

  public static final class xml {
    private xml() {}
    public static int backup_rules = 0x7f080000;
    public static int data_extraction_rules = 0x7f080001;
  }
}
