// Stand-in for China Telecom's game service exit callback (cn.play.dserv), which only the carrier
// ships.
package cn.play.dserv;

public interface ExitCallBack {
    void exit();

    void cancel();
}
