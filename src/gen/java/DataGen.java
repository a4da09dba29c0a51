public class DataGen {
    public static void main(String[] args) throws Exception {
        new java.io.File(args[0]).mkdirs();
    }
}
