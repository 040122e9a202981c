/*
 * Installs one process-wide handler that sends uncaught Java exceptions to registered listeners
 * and then to whichever default handler was in place before, and turns native crash data passed to
 * onNativeReport into text reports. initInternal must run before a crash is handled: it registers
 * the listener, pushes the prior default handler onto previousHandlers and, at most once, starts
 * the native library, and onCrash later reads the top of that stack. The singleton's shared state
 * is the listener list, guarded by its own monitor, the flags bit set, and the handling flag,
 * guarded by the static LOCK. Native report text comes from the static parseNativeStack and
 * buildReport helpers, and DeepCopy gives each listener its own copy of the exception.
 */
package crash;

import app.crypto.ThreadPools;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.mah.sdk.crashcatch.JniUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * {@code CrashHandler}
 * 异常捕获器：
 *
 * 1.Java崩溃捕获
 * 通过 Thread.setDefaultUncaughtExceptionHandler()
 * 安装全局异常处理器，捕获所有未被处理的Java异常
 * 支持多级异常处理器链（previousHandlers栈）
 *
 * 2.Native崩溃捕获
 * 通过 JniUtils 初始化native崩溃捕获库，
 * 收到native崩溃时格式化堆栈并通过 onReport 通知监听器
 *
 * 运行流程：
 * uncaughtException(thread, throwable)
 * ├─ 过滤堆栈
 * ├─ 通知 listener.onCrash
 * └─ 交给之前的 UncaughtExceptionHandler，没有则结束进程
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
  public static final String LOG_TAG = "MAH.Crash";

  public static final int MAX_STACK_DEPTH = 10;
  public static final int EXIT_DELAY_MS = 4000;
  public static final int RETRY_LIMIT = 3;

  /**
   * 注册Crash回调
   */
  public final List<CrashListener>  listeners = Collections.synchronizedList(new ArrayList<CrashListener>());
  /**
   * 功能标志位，由 FLAG_HANDLER_SET / FLAG_LIB_INIT 组成
   */
  public int flags = 0;
  /**
   * 崩溃处理锁
   */
  public static final Object LOCK = new Object();
  /**
   * 是否正在处理崩溃
   */
  public boolean handling = false;
  /**
   * 之前的默认异常处理器栈
   */
  public final Stack<Thread.UncaughtExceptionHandler> previousHandlers = new Stack<>();

  //<editor-fold desc="功能标识字段">
  public static final int CRASH_LIB_FLAGS = 128;
  public static final int NO_HANDLER = -1;
  /**
   * 标记是否替换了Handler
   */
  public static final int FLAG_HANDLER_SET = 1;
  /**
   * 标记是否初始化了native lib
   */
  public static final int FLAG_LIB_INIT = FLAG_HANDLER_SET << 1;
  //</editor-fold>

  //<editor-fold desc="入口方法">
  /**
   * 使用单例模式初始化对象
   */
  public static final CrashHandler INSTANCE = new CrashHandler();

  /**
   * 获取一个单例对象
   */
  public static CrashHandler getInstance() {
    return INSTANCE;
  }

  public static int initCrash(Context ctx, CrashListener listener) {
    // Same as initCrashWithFlag with native setup turned on.
    return initCrashWithFlag(ctx, listener, true);
  }

  /**
   *
   * 注册监听器，安装异常捕获处理器，并按需初始化native崩溃捕获库
   *
   * @param context 使用Context对象,安装异常捕获处理器
   * @param listener 使用CrashListener对象, 进行Crash事件的回调监听
   * @param initNativeLib 是否初始化native崩溃捕获库
   * @return 初始化结果码
   */
  public static int initCrashWithFlag(Context context, CrashListener listener, boolean initNativeLib) {
    // Only the numeric code reaches the caller, so a null context gives the code of SDK_PARA_ERROR
    // and registers nothing.
    return INSTANCE.initInternal(context, listener, initNativeLib, null).code;
  }

  /**
   *
   * @return 异常处理器链的层数 (从1开始)
   */
  public int getHandlerDepth() {
    // Counts the stacked handlers plus this one, so it is 1 before any push and 2 after the first
    // install.
    return previousHandlers.size() + 1;
  }

  /**
   * 若当前默认处理器不是本对象，则将其压栈并替换为本对象
   */
  public void installHandler() {
    Thread.UncaughtExceptionHandler defHandler = Thread.getDefaultUncaughtExceptionHandler();
    // equals is not overridden here, so this is an identity check; it keeps a repeated call from
    // pushing this handler onto its own stack, which would make onCrash call back into
    // uncaughtException.
    if (!equals(defHandler)) {
      previousHandlers.push(defHandler);
      Thread.setDefaultUncaughtExceptionHandler(this);
    }
  }

  /**
   * 注册监听器，首次调用时安装异常处理器，
   * initNativeLib 为 true 且尚未初始化时初始化native崩溃捕获库
   *
   * @param initNativeLib 是否初始化native崩溃捕获库
   */
  public InitResult initInternal(Context context,
                                 CrashListener listener
      , Boolean initNativeLib, ThreadPoolExecutor executor) {
    InitResult ir;
    if (context == null) {
      return InitResult.SDK_PARA_ERROR;
    }
    // A listener that is already registered is not added again, so repeated init calls with the
    // same object notify it once per crash.
    if (!listeners.contains(listener)) {
      synchronized (listeners) {
        listeners.add(listener);
      }
    }
    // FLAG_HANDLER_SET is 1 and FLAG_LIB_INIT is 2, so flags equal to 3 means both steps are done
    // and the call only registers the listener.
    boolean installed = (flags & FLAG_HANDLER_SET) > 0;
    boolean initialized = (flags & FLAG_LIB_INIT) > 0;
    Thread.UncaughtExceptionHandler defHandler;

    if (installed && initialized) {
      return InitResult.SUCCESS;
    }
    if (!installed) {
      flags |= FLAG_HANDLER_SET;
      // The current default, possibly null, is saved before it is replaced; onCrash forwards to
      // this saved entry, and a null entry ends the process.
      defHandler = Thread.getDefaultUncaughtExceptionHandler();
      previousHandlers.push(defHandler);
      Thread.setDefaultUncaughtExceptionHandler(this);
    }
    if (initNativeLib && (flags & FLAG_LIB_INIT) == 0) {
      // The flag is set before the native call, so a later call never repeats native setup,
      // whatever result code this one produced.
      flags |= FLAG_LIB_INIT;
      collectNativeInfo();
      // initNativeLib is a Boolean, so passing null throws NullPointerException on unboxing.
      ir = InitResult.of(JniUtils.initCrashLib(Build.VERSION.SDK_INT
          , CRASH_LIB_FLAGS));
    } else {
      // Skipped or already completed native setup counts as success.
      ir = InitResult.SUCCESS;
    }
    return ir;
  }

  /**
   * Both return values are dropped; only the calls into the native side take effect.
   */
  public void collectNativeInfo() {
    // 获取当前运行时 ABI
    JniUtils.getABI();
    // 获取当前运行时 Version
    JniUtils.getVersion();
  }

  //</editor-fold>
  //<editor-fold desc="Util方法">

  /**
   * 生成native崩溃报告
   */
  public static String formatReport(String header, String stack, String threadName) {
    return buildReport(header, stack, threadName);
  }

  /**
   * 报告格式: 标题 + 线程名，后跟解析后的native堆栈行
   */
  public static String buildReport(String header, String stack, String threadName) {
    String report = header + " thread:" + threadName;
    List<String> lines = parseNativeStack(stack);
    // With header "SIGSEGV", thread "main" and an empty stack the result is just "SIGSEGV
    // thread:main", because parseNativeStack returns null; otherwise each parsed line follows on
    // its own line.
    return lines != null ? report + "\n" + TextUtils.join("\n", lines) : report;
  }

  /**
   * 将native堆栈的每一行转为 "序号 pc=0x.. module=.. function=.." 格式，
   * 字段不足4个的行原样保留
   */
  public static List<String> parseNativeStack(String stack) {
    // Null or empty input gives null, not an empty list, and buildReport uses that to leave out
    // the newline.
    if (TextUtils.isEmpty(stack)) {
      return null;
    }
    String[] rawLines = stack.split("\n");
    List<String> lines = new ArrayList<>(rawLines.length);
    for (String rawLine : rawLines) {
      // Each pair of spaces becomes one, so columns padded with two spaces split into single
      // fields.
      String line = rawLine.trim().replace("  ", " ");
      String[] parts = line.split(" ");
      if (parts.length >= 4) {
        // The pattern 0* matches the leading zeros, or the empty start when there are none, so
        // "#00 pc 0001a2b3 libc.so (abort+64)" becomes "#00 pc=0x1a2b3 module=libc.so
        // function=(abort+64)".
        String pc = parts[2].replaceFirst("0*", "0x");
        String module = parts[3];
        String function = "nil";
        try {
          // The function is the text after the module name and one separator; when the line ends
          // at the module, the start index passes the length and the catch keeps nil.
          function = line.substring(line.indexOf(module) + module.length() + 1);
        } catch (StringIndexOutOfBoundsException e) {
          // 没有函数名时保留 nil
        }
        lines.add(parts[0] + " pc=" + pc + " module=" + module + " function=" + function);
      } else {
        // Lines with fewer than four fields, such as a header or a blank line, pass through
        // trimmed.
        lines.add(line);
      }
    }
    return lines;
  }

  /**
   * 去掉异常链中类名以给定前缀开头的堆栈帧，出错时返回原异常
   */
  public static Throwable filterStackTrace(Throwable throwable, Set<String> prefixes) {
    try {
      Throwable cause;
      // Wrapping and unwrapping gives back the same object, so result is the input throwable
      // itself, and each trace in its cause chain is rewritten in place.
      Throwable result = cause = new Throwable(throwable).getCause();
      for (; cause != null; cause = cause.getCause()) {
        cause.getMessage();
        StackTraceElement[] stackTrace = cause.getStackTrace();
        List<StackTraceElement> kept = new ArrayList<>(stackTrace.length);
        for (StackTraceElement element : stackTrace) {
          boolean matched = false;
          // A frame is dropped when its class name starts with any prefix, so an empty set keeps
          // every frame.
          for (String prefix : prefixes) {
            if (element.getClassName().startsWith(prefix)) {
              matched = true;
              break;
            }
          }
          if (!matched) {
            kept.add(element);
          }
        }
        cause.setStackTrace(kept.toArray(new StackTraceElement[0]));
      }
      return result;
    } catch (Throwable t) {
      // On any failure the input is returned, and traces already rewritten earlier in the chain
      // stay rewritten.
      return throwable;
    }
  }

  public static int getNoHandlerValue() {
    return NO_HANDLER;
  }

  //</editor-fold>

  /**
   * 取消注册Crash监听
   */
  public static boolean removeListener(CrashListener listener) {
    if (listener == null) {
      return false;
    }
    // Returns true only when the listener was registered and was actually removed.
    if ((INSTANCE.listeners.contains(listener))) {
      synchronized (INSTANCE.listeners) {
        return INSTANCE.listeners.remove(listener);
      }
    }
    return false;
  }

  /**
   * 通告所有感兴趣的listener，优先传递异常的深拷贝
   * @param t 遇到异常的线程
   * @param e 监听的错误对象
   */
  public void notifyListeners(Thread t, Throwable e) {
    // An empty list skips both the copy and the lock.
    if (listeners.size() > 0) {
      e.getMessage();
      // Iterating a synchronized list needs its monitor held by hand; add and remove use the same
      // monitor, so registration waits until every listener has run.
      synchronized (listeners) {
        Iterator<CrashListener> it = listeners.iterator();
        while (it.hasNext()) {
          CrashListener listener = it.next();
          try {
            // deepCopy returns null rather than throwing: an exception that cannot be copied is
            // handed on as it is. When onCrash itself throws, that listener gets a second call
            // with the original.
            Throwable copy = DeepCopy.deepCopy(e);
            listener.onCrash(t, copy != null ? copy : e);
          } catch (Exception tx) {
            listener.onCrash(t, e);
          }
        }
      }
    }
  }

  /**
   * 收到native崩溃时，在线程池中向每个监听器发送报告，随后延时退出
   */
  public void onNativeReport(final String header, final String stack, final String threadName) {
    if (this.listeners.size() > 0) {
      synchronized (this.listeners) {
        // Each listener gets its own pool task that formats the report itself, so the text is
        // built once per listener, off the calling thread.
        for (final CrashListener listener : this.listeners) {
          ThreadPools.execute(new Runnable() {
            @Override
            public void run() {
              String report = CrashHandler.formatReport(header, stack, threadName);
              listener.onReport(report);
            }
          });
        }
      }
    }
    // Scheduled even when no listener is registered, so a native crash always ends in
    // JniUtils.exitCrash.
    exitDelayed();
  }

  /**
   * 等待3秒后结束native崩溃处理
   */
  public void exitDelayed() {
    ThreadPools.execute(new Runnable() {
      @Override
      public void run() {
        try {
          Thread.sleep(3000L);
        } catch (InterruptedException e) {
          // 被打断时直接退出
        } finally {
          // Runs whether the sleep finishes or is interrupted.
          JniUtils.exitCrash();
        }
      }
    });
  }

  //<editor-fold desc="常用Function">

  @Override
  public void uncaughtException(Thread thread, Throwable throwable) {
    if (throwable == null) {
      return;
    }
    // LOCK is static and reentrant: a crash on another thread waits here, while a crash thrown
    // from a listener on the same thread re-enters and finds handling already true.
    synchronized (LOCK) {
      if (handling) {
        // 已在处理崩溃时直接交给之前的处理器
        onCrash(thread, throwable);
        return;
      } else {
        // handling is never cleared, so only the first crash reaches the listeners and later ones
        // go straight to onCrash.
        handling = true;
      }
      Throwable filtered = CrashHandler.filterStackTrace(throwable
          , new HashSet<String>());
      try {
        // A failing listener must not keep the crash from reaching the previous handler, so
        // anything thrown here is swallowed.
        notifyListeners(thread, filtered);
      } catch (Throwable t) {
      }
      onCrash(thread, filtered);
    }
  }

  /**
   * 交给之前的异常处理器，没有则结束进程
   *
   * @param thread    crash线程
   * @param throwable 异常信息
   */
  public void onCrash(Thread thread, Throwable throwable) {
    // The stacked handler stays, so it also gets a later crash. A null entry, pushed when no
    // default handler existed, ends the process.
    Thread.UncaughtExceptionHandler handler = previousHandlers.peek();
    if (handler != null) {
      invokeHandler(handler, thread, throwable);
    } else {
      android.os.Process.killProcess(android.os.Process.myPid());
      System.exit(0);
    }
  }

  public void invokeHandler(Thread.UncaughtExceptionHandler handler
      , Thread thread, Throwable throwable) {
    // Anything the previous handler throws is swallowed, so uncaughtException returns normally to
    // the runtime.
    try {
      throwable.getMessage();
      handler.uncaughtException(thread, throwable);
    } catch (Throwable ignored) {
    }
  }

  //</editor-fold>
}
