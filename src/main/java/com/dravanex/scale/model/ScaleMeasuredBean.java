package com.dravanex.scale.model;

/**
 * 一次测量与测量它的用户；generate 从体重、50kHz 阻抗与用户算出身体成分
 */
public class ScaleMeasuredBean {

    private BleScaleData data;
    private BleUser user;

    public BleScaleData getData() {
        return data;
    }

    public void setData(BleScaleData data) {
        this.data = data;
    }

    public BleUser getUser() {
        return user;
    }

    public void setUser(BleUser user) {
        this.user = user;
    }

    /**
     * 计算身体成分并写入 data，返回自身。体重先减去用户的衣物重量。
     * <ul>
     * <li>BMI = 体重 / 身高(m)²；没有用户或身高时只有体重。</li>
     * <li>没有阻抗（trueResistance50 &lt;= 0）时只有体重与 BMI，其余为 0。</li>
     * <li>去脂体重 FFM（kg，H 身高 cm，R 阻抗 Ω，W 体重 kg）：男 -10.68 + 0.65·H²/R + 0.26·W + 0.02·R，
     * 女 -9.53 + 0.69·H²/R + 0.17·W + 0.02·R，限制在体重的 25%..95% 之间。</li>
     * <li>体脂率 = (W - FFM) / W；皮下脂肪率 = 体脂率 × 0.8（女 0.87）；水分 = FFM × 0.73；
     * 骨量 = FFM × 0.05；肌肉量 = FFM - 骨量；蛋白质 = FFM - 水分 - 骨量；
     * 骨骼肌率 = 肌肉量 × 0.7 / W；基础代谢 = 370 + 21.6 × FFM（kcal）。</li>
     * <li>内脏脂肪等级 = (BMI - 17) × 1（女 0.7）+ (年龄 - 20) × 0.1，限制在 1..30。</li>
     * <li>身体年龄 = 年龄 + (体脂率 - 16)/2（女 26），至少 1。</li>
     * <li>体型 1..9：体脂率低/标准/高（男 11..21%，女 21..31%）与骨骼肌率低/标准/高（男 49..59%，
     * 女 40..50%）的组合，见 shapeOf。</li>
     * </ul>
     */
    public ScaleMeasuredBean generate() {
        // data must be set before this call, or this line fails. user may be null.
        double weight = data.getWeight();
        // Returns with data untouched when there is no user, no height or no weight, so bmi keeps
        // its earlier value.
        if (user == null || user.getHeight() <= 0 || weight <= 0) {
            return this;
        }
        // Clothes are subtracted only if a positive weight remains. For example, 70 kg with 1 kg
        // of clothes gives 69 kg, while 0.5 kg with 1 kg of clothes stays 0.5 kg.
        double net = weight - user.getClothesWeight() > 0 ? weight - user.getClothesWeight() : weight;
        double height = user.getHeight();
        // Example: 69 kg at 175 cm is 69 / 3.0625 = 22.53, which rounds to 22.5.
        data.bmi = round1(net / (height / 100 * height / 100));
        int resistance = data.getTrueResistance50();
        // Without a 50 kHz resistance only BMI is written. All other fields keep their values.
        if (resistance <= 0) {
            return this;
        }
        boolean male = user.getGender() == BleUser.GENDER_MALE;
        // Example: 175² / 500 = 61.25.
        double heightSquareOverR = height * height / resistance;
        // Example (male, 69 kg, 175 cm, 500 Ω): -10.68 + 39.81 + 17.94 + 10 = 57.07 kg.
        double lean = male
                ? -10.68 + 0.65 * heightSquareOverR + 0.26 * net + 0.02 * resistance
                : -9.53 + 0.69 * heightSquareOverR + 0.17 * net + 0.02 * resistance;
        // This clamp keeps body fat between 5% and 75%. For 69 kg the range is 17.25 to 65.55, so
        // 57.07 stays. That gives fat (69 - 57.07) / 69 = 17.3% and BMR 370 + 21.6 × 57.07 = 1603.
        lean = Math.max(net * 0.25, Math.min(net * 0.95, lean));
        double fatRate = (net - lean) / net * 100;
        double water = lean * 0.73;
        double bone = lean * 0.05;
        double muscleMass = lean - bone;
        double muscleRate = muscleMass * 0.7 / net * 100;
        int age = user.getAge();

        data.bodyFat = round1(fatRate);
        data.subcutaneousFat = round1(fatRate * (male ? 0.8 : 0.87));
        // Uses the BMI already rounded to one decimal.
        data.visceralFat = round1(Math.max(1, Math.min(30, (data.bmi - 17) * (male ? 1.0 : 0.7) + (age - 20) * 0.1)));
        data.bodyWater = round1(water / net * 100);
        data.muscleRate = round1(muscleRate);
        data.bone = round1(bone);
        // Whole kcal.
        data.bmr = Math.round(370 + 21.6 * lean);
        data.protein = round1((lean - water - bone) / net * 100);
        data.leanBodyWeight = round1(lean);
        data.muscleMass = round1(muscleMass);
        // Body age is clamped to at least 1, even for a newborn with low fat.
        data.bodyAge = (int) Math.max(1, Math.round(age + (fatRate - (male ? 16 : 26)) / 2));
        data.bodyShape = shapeOf(level(fatRate, male ? 11 : 21, male ? 21 : 31),
                level(muscleRate, male ? 49 : 40, male ? 59 : 50));
        return this;
    }

    /**
     * 体型：脂肪高且肌肉低 1 隐形肥胖，标准低 2 缺乏运动，低低 3 偏瘦，标准标准 4 标准，
     * 低标准 5 偏瘦肌肉，高标准 6 偏胖，高高 7 结实偏胖，标准高 8 标准肌肉，低高 9 肌肉发达
     */
    private static int shapeOf(int fatLevel, int muscleLevel) {
        // Rows are the fat level and columns the muscle level. level keeps both indexes within
        // 0..2.
        int[][] shapes = {{3, 5, 9}, {2, 4, 8}, {1, 6, 7}};
        return shapes[fatLevel][muscleLevel];
    }

    /** 0 低于 low，1 在 low..high 之间，2 高于 high */
    private static int level(double value, double low, double high) {
        // Both bounds count as standard. For a male, 11% and 21% fat are both level 1.
        return value < low ? 0 : value <= high ? 1 : 2;
    }

    private static double round1(double value) {
        // One decimal, with halves rounded up: 22.45 becomes 22.5.
        return Math.round(value * 10) / 10.0;
    }
}
