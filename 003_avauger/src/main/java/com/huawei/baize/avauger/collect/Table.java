package com.huawei.baize.avauger.collect;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * 二维Map<br>
 * 类似于存在行索引序列和列索引序列的Map<br>
 *
 *
 */
public interface Table<R, C, V> {
    /**
     * 判断二维Map中是否存在行索引和列索引
     *
     * @param key1 第一级Key
     * @param key2 第二级Key
     * @return 如果存在，则为true，否则为false
     */
    boolean contains(R key1, C key2);

    /**
     * 判断是否包含查询的行索引
     *
     * @param key1 键
     * @return 如果包含，则为true，否则为false
     */
    boolean containsRow(R key1);

    /**
     * 判断是否包含查询的列索引
     *
     * @param key2 键
     * @return 如果包含，则为true，否则为false
     */
    boolean containsColumn(C key2);

    /**
     * 表格中是否包含查询的value值
     *
     * @param value 值
     * @return 如果存在，返回true
     */
    boolean containsValue(V value);

    /**
     * 根据行索引和列索引得到对应的value
     *
     * @param key1 行索引
     * @param key2 列索引
     * @return 如果存在，则返回value，否则返回null
     */
    V get(R key1, C key2);

    /**
     * 验证表格是否为空，如果为空，则为true，否则为false
     *
     * @return 表格是否为空的Boolean值
     */
    boolean isEmpty();

    /**
     * 返回单元格的个数
     *
     * @return 如果不存在，则为0<br>
     * 如果大于{@code Integer.MAX_VALUE}，则为{@code Integer.MAX_VALUE}<br>
     */
    int size();

    /**
     * 比较指定对象与当前对象是否相等
     *
     * @param object 指定对象
     * @return 是否相等的Boolean值
     */
    @Override
    boolean equals(Object object);

    /**
     * 重写hashCode
     *
     * @return hashCode
     */
    @Override
    int hashCode();

    /**
     * 清空该表格
     */
    void clear();

    /**
     * 添加一个单元格值，该单元格的行索引是key1、列索引是key2、值为Value
     *
     * @param key1 行索引
     * @param key2 列索引
     * @param value 值
     * @return 该格子之前的值
     */
    V put(R key1, C key2, V value);

    /**
     * 将另一个table添加到当前table
     *
     * @param table 表格
     */
    void putAll(Table<R, C, V> table);


    /**
     * 从本表中删除给定的行、列对应的值
     *
     * @param key1 行索引
     * @param key2 列索引
     *
     * @return 该格子之前的值，键不存在返回null
     */
    V remove(R key1, C key2);

    /**
     * 返回某一行的列索引
     *
     * @param key1 行索引值
     * @return 以列索引作为Key，列索引的值为value新的map
     */
    Map<C, V> row(R key1);

    /**
     * 返回某一列的行索引
     *
     * @param key2 列索引值
     * @return 以行索引作为Key，行索引的值为value新的map
     */
    Map<R, V> column(C key2);

    /**
     * 当前表格的行索引集合
     *
     * @return set集合
     */
    Set<R> rowKeySet();

    /**
     * 当前表格的列索引集合
     *
     * @return set集合
     */
    Set<C> columnKeySet();

    /**
     * 返回当前表格的值集合
     *
     * @return collection值集合
     */
    Collection<V> values();

    /**
     * 将行索引转换为map
     *
     * @return 将Table表格行索引，转换newMap<rowIndex,newMapKey<clolIndex,clolValue>>
     */
    Map<R, Map<C, V>> rowMap();

    /**
     * 将列索引转换成map
     *
     * @return 将Table表格列索引，转换newMap<colIndex,newMapKey<rowIndex,rowValue>>
     */
    Map<C, Map<R, V>> columnMap();

    /**
     * 内部类单元格
     *
     * @param <R> row索引
     * @param <C> col索引
     * @param <V> value
     */
    class Cell<R, C, V> {
        /**
         * The fields are package-visible and not final. equals and hashCode read them, so changing
         * one while the cell sits in a hash set makes it unreachable there.
         */
        R rowKey;
        C columnKey;
        V value;

        Cell(R rowKey, C columnKey, V value) {
            this.rowKey = rowKey;
            this.columnKey = columnKey;
            this.value = value;
        }

        public R getRowKey() {
            return rowKey;
        }

        public C getColumnKey() {
            return columnKey;
        }

        public V getValue() {
            return value;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Cell)) {
                return false;
            }
            Cell<?, ?, ?> input = (Cell<?, ?, ?>) obj;
            // Each part is compared with Objects.equals, so null keys and values are allowed and
            // match only null.
            return Objects.equals(rowKey, input.rowKey) && Objects.equals(columnKey, input.columnKey)
                    && Objects.equals(value, input.value);
        }

        @Override
        public int hashCode() {
            // Hashes the same three parts that equals compares, keeping the two consistent.
            return Objects.hash(getRowKey(), getColumnKey(), getValue());
        }

    }

    /**
     * 将表格转换为一个只有单元格的set集合<br>
     * 注意<br>
     * 如果想对此集合进行修改，则需要知道元素的key类型
     *
     * @return 表格转换之后的set集合
     */
    default Set<Cell<R, C, V>> cellSet() {
        // Throws NullPointerException when columnMap() returns null, even though only rowMap() is
        // read below.
        Objects.requireNonNull(columnMap());
        Map<R, Map<C, V>> rowMap = rowMap();
        // The result is a separate snapshot. Changes to it do not reach the table, and later table
        // changes do not show in it.
        Set<Cell<R,C,V>> cellSet=new HashSet<Cell<R,C,V>>();
        for (Map.Entry<R, Map<C, V>> columnIndexEntry : rowMap.entrySet()) {
            R key = columnIndexEntry.getKey();

            // One cell is made for each stored row and column entry.
            for (Map.Entry<C, V> entry : columnIndexEntry.getValue().entrySet()) {
                Cell<R, C, V> cell = new Cell<R, C, V>(key,entry.getKey(), entry.getValue());
                cellSet.add(cell);
            }
        }
        return cellSet;
    }
}
