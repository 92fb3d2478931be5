// Stand-in for the host platform: the supply-chain service that says whether the row-split receipt version is installed (a setting).
package kd.scmc.im;

public class PoToReceiveBotpService {

    private static volatile boolean verUpdate;

    public Boolean checkVerUpdate() {
        return verUpdate;
    }

    public static void setVerUpdate(boolean installed) {
        verUpdate = installed;
    }
}
