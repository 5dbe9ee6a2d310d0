/*
 * Models one end of a range over Comparable values: an endpoint, whether it is open or closed, and
 * whether it is a lower or an upper end. Factories pick one of four finite subclasses, or shared
 * singletons standing for no bound below or no bound above. isLessThan tells whether the boundary
 * falls before a given value, and each subclass can print itself only on the side its position
 * allows. compareTo orders boundaries by endpoint and breaks ties by open/closed and lower/upper,
 * and equals is built on compareTo.
 */
package com.huawei.baize.avauger.collect;

import java.util.Objects;

/**
 * 边界数据
 * 边界值对象必须实现{@code comparable} 接口
 *
 * @param <C> 必须是实现了{@code comparable} 的对象
 */
abstract class Boundary<C extends Comparable<C>> implements Comparable<Boundary<C>>{
    /**
     * 边界值
     */
    final C endpoint;

    /**
     * 开闭边界类型
     */
    final BoundType boundType;

    /**
     * 上下位边界
     */
    final PositionType positionType;

    /**
     * The boolean is true for CLOSED, so isClose can feed the tie rule in compareTo.
     */
    enum BoundType{
        /** 开 */
        OPEN(false),
        /** 闭 */
        CLOSED(true),
        ;
        final boolean value;
        BoundType(boolean value){
            this.value = value;
        }
        boolean isClose() {
            return value;
        }
    }
    /**
     * The boolean is true for UPPER and is compared against BoundType's value in compareTo.
     */
    enum PositionType{
        /** 下 */
        LOWER(false),
        /** 上 */
        UPPER(true),
        ;
        final boolean value;
        PositionType(boolean value) {
            this.value = value;
        }
        boolean isUpper(){return value;}
    }
    /**
     * Rejects a null type or endpoint with NullPointerException. An unbounded lower side comes
     * from infiniteSmall instead.
     */
    static <C extends Comparable<C>> Boundary<C> lowerBoundary(C endpoint, BoundType boundType){
        Boundary<C> boundary;
        Objects.requireNonNull(boundType);
        Objects.requireNonNull(endpoint);
        if (boundType == BoundType.OPEN){
            boundary = openLowerBoundary(endpoint);
        }else {
            boundary = closeLowerBoundary(endpoint);
        }
        return  boundary;
    }
    /**
     * Same checks as lowerBoundary. An unbounded upper side comes from infiniteGreater.
     */
    static <C extends Comparable<C>> Boundary<C> upperBoundary(C endpoint,BoundType boundType){
        Boundary<C> boundary;
        Objects.requireNonNull(boundType);
        Objects.requireNonNull(endpoint);
        if (boundType == BoundType.OPEN){
            boundary = openUpperBoundary(endpoint);
        }else {
            boundary = closeUpperBoundary(endpoint);
        }
        return  boundary;
    }
    static <C extends Comparable<C>> Boundary<C> closeLowerBoundary(C endpoint){
        return new CloseLowerBoundary<>(endpoint);
    }
    static <C extends Comparable<C>> Boundary<C> closeUpperBoundary(C endpoint){
        return new CloseUpperBoundary<>(endpoint);
    }
    static <C extends Comparable<C>> Boundary<C> openLowerBoundary(C endpoint){
        return new OpenLowerBoundary<>(endpoint);
    }
    static <C extends Comparable<C>> Boundary<C> openUpperBoundary(C endpoint){
        return new OpenUpperBoundary<>(endpoint);
    }
    static <C extends Comparable<C>> Boundary<C> infiniteGreater(){
        return InfiniteGreat.<C>instance();
    }
    static <C extends Comparable<C>> Boundary<C> infiniteSmall(){
        return InfiniteSmall.<C>instance();
    }
    Boundary(C endpoint,BoundType boundType,PositionType positionType){
        this.endpoint = endpoint;
        this.boundType = boundType;
        this.positionType = positionType;
    }
    abstract boolean isLessThan(C value);
    abstract void describeAsLowerBound(StringBuilder sb);
    abstract void describeAsUpperBound(StringBuilder sb);

    public C getEndpoint(){
        return endpoint;
    }
    public BoundType getBoundType(){
        return boundType;
    }

    /**
     * [5 lies before 5 and 6 but not before 4.
     */
    private static final class CloseLowerBoundary<C extends Comparable<C>> extends Boundary<C>{
        CloseLowerBoundary(C endpoint){
            super(endpoint,BoundType.CLOSED,PositionType.LOWER);
        }
        @Override
        boolean isLessThan(C value) {
            return endpoint.compareTo(value) <= 0 ;
        }

        @Override
        void describeAsLowerBound(StringBuilder sb) {
            sb.append('[').append(endpoint);
        }

        @Override
        void describeAsUpperBound(StringBuilder sb) {
            throw new UnsupportedOperationException();
        }
    }
    /**
     * 5] lies before 6 only, since 5 is still inside.
     */
    private static final class CloseUpperBoundary<C extends Comparable<C>> extends Boundary<C>{
        CloseUpperBoundary(C endpoint){
            super(endpoint,BoundType.CLOSED,PositionType.UPPER);
        }
        @Override
        boolean isLessThan(C value) {
            return endpoint.compareTo(value) < 0 ;
        }

        @Override
        void describeAsLowerBound(StringBuilder sb) {
            throw new UnsupportedOperationException();
        }

        @Override
        void describeAsUpperBound(StringBuilder sb) {
            sb.append(endpoint).append(']');
        }
    }
    /**
     * (5 lies before 6 but not before 5, which it excludes.
     */
    private static final class OpenLowerBoundary<C extends Comparable<C>> extends Boundary<C>{
        OpenLowerBoundary(C endpoint){
            super(endpoint,BoundType.OPEN,PositionType.LOWER);
        }
        @Override
        boolean isLessThan(C value) {
            return endpoint.compareTo(value) < 0 ;
        }

        @Override
        void describeAsLowerBound(StringBuilder sb) {
            sb.append('(').append(endpoint);
        }

        @Override
        void describeAsUpperBound(StringBuilder sb) {
            throw new UnsupportedOperationException();
        }
    }
    /**
     * 5) lies before 5 and 6, because 5 is already outside.
     */
    private static final class OpenUpperBoundary<C extends Comparable<C>> extends Boundary<C>{
        OpenUpperBoundary(C endpoint){
            super(endpoint,BoundType.OPEN,PositionType.UPPER);
        }
        @Override
        boolean isLessThan(C value) {
            return endpoint.compareTo(value) <= 0 ;
        }

        @Override
        void describeAsLowerBound(StringBuilder sb) {
            throw new UnsupportedOperationException();
        }

        @Override
        void describeAsUpperBound(StringBuilder sb) {
            sb.append(endpoint).append(')');
        }
    }
    /**
     * Stands for an upper end with no limit. Endpoint and type are null, so their getters throw.
     * It never lies before any value, and it sorts above every boundary except itself.
     */
    private static final class InfiniteGreat<C extends Comparable<C>> extends Boundary<C>{
        /**
         * 单例模式
         */
        private static final Boundary<?> INSTANCE = new InfiniteGreat<>();
        private InfiniteGreat(){
            super(null,null,PositionType.UPPER);
        }
        @Override
        boolean isLessThan(C value) {
            return false;
        }
        /**
         * One shared instance serves every C because it holds no endpoint.
         */
        @SuppressWarnings("unchecked")
        static <C extends Comparable<C>> Boundary<C> instance(){
            return (Boundary<C>)INSTANCE;
        }

        @Override
        public C getEndpoint() {
            throw new UnsupportedOperationException();
        }

        @Override
        public BoundType getBoundType() {
            throw new UnsupportedOperationException();
        }

        @Override
        void describeAsLowerBound(StringBuilder sb) {
            throw new UnsupportedOperationException();
        }

        @Override
        void describeAsUpperBound(StringBuilder sb) {
            sb.append("+inf)");
        }

        @Override
        public int compareTo(Boundary<C> that) {
            // 单例，按引用比较
            return that == this ? 0 : 1;
        }
    }
    /**
     * Stands for a lower end with no limit. It lies before every value and sorts below every
     * boundary except itself.
     */
    private static final class InfiniteSmall<C extends Comparable<C>> extends Boundary<C>{
        /**
         * 单例模式
         */
        private static final Boundary<?> INSTANCE = new InfiniteSmall<>();
        private InfiniteSmall(){
            super(null,null,PositionType.LOWER);
        }
        @Override
        boolean isLessThan(C value) {
            return true;
        }
        @SuppressWarnings("unchecked")
        static <C extends Comparable<C>> Boundary<C> instance(){
            return (Boundary<C>)INSTANCE;
        }

        @Override
        public C getEndpoint() {
            throw new UnsupportedOperationException();
        }

        @Override
        public BoundType getBoundType() {
            throw new UnsupportedOperationException();
        }

        @Override
        void describeAsLowerBound(StringBuilder sb) {
            sb.append("(-inf");
        }

        @Override
        void describeAsUpperBound(StringBuilder sb) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int compareTo(Boundary<C> that) {
            // 单例，按引用比较
            return that == this ? 0 : -1;
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Equality follows compareTo rather than a field-by-field check.
        if (!(obj instanceof Boundary)){
            return false;
        }

        @SuppressWarnings("unchecked")
        Boundary<C> that = (Boundary<C>) obj;
        return compareTo(that) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(endpoint,boundType,positionType);
    }

    /**
     * 先比较边界值；边界值相同时，按开闭类型与上下位置区分先后。
     *
     * @param that 边界元素
     * @return -1，0，1；
     */
    @Override
    public int compareTo(Boundary<C> that) {
        // The singletons are checked first because their endpoint is null and must not reach
        // endpoint.compareTo.
        if (that == InfiniteSmall.INSTANCE){
            return +1;
        }
        if (that == InfiniteGreat.INSTANCE){
            return -1;
        }

        int result = endpoint.compareTo(that.endpoint);
        if (result != 0){
            return result;
        }

        // Ties at the same endpoint: the flag is true for closed upper and open lower, which sort
        // after closed lower and open upper. At endpoint 5, [5 against (5 gives false against
        // true, so the result is -1.
        final boolean thisValue,thatValue;
        thisValue = this.boundType.isClose() == this.positionType.isUpper();
        thatValue = that.boundType.isClose() == that.positionType.isUpper();
        if (thisValue == thatValue){
            return 0;
        }
        return thisValue ? 1 : -1;

    }
}
