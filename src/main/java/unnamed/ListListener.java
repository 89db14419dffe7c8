package unnamed;

/**
 * 列表命令监听器。
 *
 */
public interface ListListener {
    /**
     * 命令响应函数。
     */
    void onCommand(MenuCommand cmd, ActionSource item);
}
