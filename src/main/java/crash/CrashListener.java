package crash;

/**
 * 定义{@link CrashListener}接口, 监听崩溃回调
 */
public interface CrashListener {
  /**
   *
   * 接收一条文本消息
   */
  void onMessage(String message);

  /**
   *
   * 捕获到了要崩溃的消息
   */
  void onCrash(Thread t, Throwable e);

  /**
   *
   * 捕获到了Native崩溃报告
   */
  void onReport(String report);
}
