/*
 * Collects the switches for a merge: whether complex values are merged recursively, whether array
 * contents are de-duplicated, and a recursion depth limit. Callers turn MergeOption values into a
 * MergeParamBuilder through getMappingRelation, may then set a depth, and call build to get a
 * MergeParam that is read only through its getters.
 */
package com.huawei.baize.resource.json;

/**
 * 合并参数
 *
 */
class MergeParam {

    /**
     * 是否需要合并非简单类型
     * true: 复杂类型需要合并
     * false: 复杂类型按照简单类型处理, 直接混合合并赋值
     */
    private boolean mergeComplex;

    /**
     * 数组对象中内容是否去重
     * true: 处理简单类型时数组内容去重
     * false：处理简单类型时数组内容不去重
     */
    private boolean arrayDistinct;

    /**
     * 递归合并最大深度
     */
    private int maxDepth;


    /**
     * 根据传入的合并选项生成合并参数构造器
     *
     * @param mergeOptions 合并选项
     * @return 合并参数构造器
     */
    static MergeParamBuilder getMappingRelation(MergeOption... mergeOptions) {
        // Both flags start false, so an empty option list yields a builder that neither merges
        // recursively nor de-duplicates arrays.
        MergeParamBuilder builder = MergeParam.builder();
        if (mergeOptions.length == 0) {
            return builder;
        }
        // Each option is checked against both constants, so options other than RECURSIVE and
        // ARRAY_DISTINCT change nothing and repeats are harmless. The builder is returned rather
        // than a built MergeParam, so a caller can still set maxDepth.
        for (MergeOption mergeOption : mergeOptions) {
            if (mergeOption.equals(MergeOption.RECURSIVE)) {
                builder.mergeComplex(true);
            }
            if (mergeOption.equals(MergeOption.ARRAY_DISTINCT)) {
                builder.arrayDistinct(true);
            }
        }
        return builder;
    }

    private static int defaultMaxDepth() {return Integer.MAX_VALUE;}

    MergeParam(boolean mergeComplex, boolean arrayDistinct, int maxDepth) {
        this.mergeComplex = mergeComplex;
        this.arrayDistinct = arrayDistinct;
        this.maxDepth = maxDepth;
    }

    public static MergeParamBuilder builder() {
        return new MergeParamBuilder();
    }

    public boolean isMergeComplex() {
        return this.mergeComplex;
    }

    public boolean isArrayDistinct() {
        return this.arrayDistinct;
    }

    public int getMaxDepth() {
        return this.maxDepth;
    }

    public static class MergeParamBuilder {
        private boolean mergeComplex;
        private boolean arrayDistinct;
        /**
         * maxDepthSet separates an unset depth from an explicit one, so maxDepth(0) builds a depth
         * of 0 instead of the default.
         */
        private boolean maxDepthSet;
        private int maxDepthValue;

        MergeParamBuilder() {}

        public MergeParam.MergeParamBuilder mergeComplex(boolean mergeComplex) {
            this.mergeComplex = mergeComplex;
            return this;
        }

        public MergeParam.MergeParamBuilder arrayDistinct(boolean arrayDistinct) {
            this.arrayDistinct = arrayDistinct;
            return this;
        }

        public MergeParam.MergeParamBuilder maxDepth(int maxDepth) {
            this.maxDepthValue = maxDepth;
            this.maxDepthSet = true;
            return this;
        }

        public MergeParam build() {
            int maxDepthValue = this.maxDepthValue;
            // Without a maxDepth call the depth becomes Integer.MAX_VALUE, which in practice
            // leaves recursion unbounded.
            if (!this.maxDepthSet) {
                maxDepthValue = MergeParam.defaultMaxDepth();
            }

            return new MergeParam(this.mergeComplex, this.arrayDistinct, maxDepthValue);
        }

        @Override
        public String toString() {
            // Shows the raw maxDepthValue, which is 0 when maxDepth was never called, even though
            // build would then use Integer.MAX_VALUE.
            return "MergeParam.MergeParamBuilder(mergeComplex=" + this.mergeComplex + ", arrayDistinct=" + this.arrayDistinct
                    + ", maxDepth$value=" + this.maxDepthValue + ")";
        }
    }


}
