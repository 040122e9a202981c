/*
 * Copies an object by writing it with Java serialization into an in-memory byte array and reading
 * a new instance back from those bytes. It returns null when writing or reading throws IOException
 * or ClassNotFoundException, and the copy reaches only as deep as serialization does, so transient
 * fields are not carried over.
 */
package crash;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * DeepCopy - 深拷贝工具类
 * 通过Java序列化/反序列化实现对象的深拷贝
 *
 * 原理: 将原对象序列化到字节数组,再从字节数组反序列化出一个新对象
 * 要求: 所有参与深拷贝的对象及其字段都必须实现Serializable接口
 *
 * 本类用于CrashHandler中,在通知监听器前对异常进行深拷贝
 */
public class DeepCopy {

    /**
     * 执行深拷贝
     *
     * @param orig 原始对象(必须实现Serializable)
     * @param <T>  对象类型
     * @return 深拷贝后的新对象,失败返回null
     */
    @SuppressWarnings("unchecked")
    public static <T> T deepCopy(T orig) {
        // 定义所有需要关闭的资源
        ByteArrayOutputStream bos = null;
        ObjectOutputStream oos = null;
        ByteArrayInputStream bis = null;
        ObjectInputStream ois = null;
        // 第一阶段: 序列化到字节数组
        // 第二阶段: 从字节数组反序列化
        T copy = null;
        try {
            // 写入当前对象的二进制
            bos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(bos);
            // An object anywhere in the graph that is not Serializable throws
            // NotSerializableException, which is an IOException, so the method returns null; a
            // null orig is written as null and read back as null.
            oos.writeObject(orig);

            // 从byte[]反序列化
            bis = new ByteArrayInputStream(bos.toByteArray());
            ois = new ObjectInputStream(bis);
            //获取新建的克隆对象
            copy = (T) ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // 失败时返回null
        } finally {
            // 无论成功失败,都关闭所有流
            try {
                // If closing oos throws, the remaining closes are skipped, but copy is already set
                // and is still returned.
                if (null != oos) {
                    oos.close();
                }
                if (null != ois) {
                    ois.close();
                }
                if (null != bos) {
                    bos.close();
                }
                if (null != bis) {
                    bis.close();
                }
            } catch (IOException e) {
                // 关闭失败时忽略
            }
        }
        return copy;
    }
}
