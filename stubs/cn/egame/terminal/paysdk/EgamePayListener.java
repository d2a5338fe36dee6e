// Stand-in for China Telecom's carrier billing SDK listener (cn.egame.terminal.paysdk), which
// only the carrier ships.
package cn.egame.terminal.paysdk;

import java.util.Map;

public interface EgamePayListener {
    void payCancel(Map<String, String> params);

    void payFailed(Map<String, String> params, int errorCode);

    void paySuccess(Map<String, String> params);
}
