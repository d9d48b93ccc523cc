package wifi.probe;

/**
 * 角度数学计算类
 * 用于根据输入值计算对应的角度
 */
public class AngleMath {
    // 定义缩放因子,用于将输入值归一化到适当的范围以计算角度
    public static final float SCALE = 100000;

    /**
     * 根据给定的值计算角度
     * 该方法使用arcsin函数来计算角度,输入值除以2再除以SCALE后需要在[-1, 1]的范围内
     *
     * @param value 要计算角度的原始值
     * @return 计算得到的角度(弧度)
     */
    public static float computeAngle(float value) {
        // 将输入值除以2,然后除以SCALE进行归一化
        // 接着取arcsin得到弧度值,最后乘以2
        return (float) (Math.asin(value / 2 / SCALE) * 2.0);
    }
}
