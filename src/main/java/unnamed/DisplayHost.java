package unnamed;

/**
 * 窗口命令监听器。
 *
 */
public interface DisplayHost {
    /**
     * 命令响应函数。
     */
    void onCommand(ActionSource source, MenuCommand cmd, Object[] data);
}
