/*
 * Keeps a fixed grid of values addressed by row and column keys, both chosen once at construction,
 * in one flat array where a cell sits at rowIndex * columnCount + columnIndex. Two
 * insertion-ordered maps turn each key into its position, and every read or write resolves both
 * keys before computing the offset. The shape never changes: put rejects unknown keys, clear
 * throws, and remove only nulls a cell. row, column, rowMap, columnMap and values build new copies
 * on every call, so later puts do not show in them.
 */
package com.huawei.baize.avauger.collect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 *适用于元素不会增删，长度固定的稠密表达数据表数据结构
 *
 * @param <R> 行元素
 * @param <C> 列元素
 * @param <V> 值元素
 */
public final class ArrayTable<R, C, V> implements Table<R, C, V> {

    /**
     * 行key->index
     */
    private final Map<R, Integer> rowsMap = new LinkedHashMap<>();

    /**
     * 列key->index
     */
    private final Map<C, Integer> columnsMap = new LinkedHashMap<>();

    /**
     * 数组矩阵，使用一维数组来完成二维数组功能
     * index = 行索引 * 列数 + 列索引
     */
    private final V[] array;

    /**
     * 使用指定行和列创建ArrayTable
     *
     * @param rowKeys 指定行key，不可重复
     * @param columnKeys 指定列key，不可重复
     */
    private ArrayTable(Iterable<R> rowKeys, Iterable<C> columnKeys) {
        // Each key gets the next index in iteration order, and Map.put returns the earlier index
        // for a repeated key, which signals a duplicate. For rows [a, b, a], a gets 0 and b gets
        // 1, then the second a gets 2, put returns 0, and the message reads "a=2 and a=0".
        int rowIndexNum = 0;
        for (R rowKey : rowKeys) {
            Integer rowIndex = rowsMap.put(rowKey, rowIndexNum++);
            if (Objects.nonNull(rowIndex)) {
                throw new IllegalArgumentException(String.format(Locale.ROOT, "Multiple entries with same key: %s=%s and %s=%s", rowKey, rowIndexNum - 1, rowKey, rowIndex));
            }
        }
        int columnIndexNum = 0;
        for (C columnKey : columnKeys) {
            Integer columnIndex = columnsMap.put(columnKey, columnIndexNum++);
            if (Objects.nonNull(columnIndex)) {
                throw new IllegalArgumentException(String.format(Locale.ROOT, "Multiple entries with same key: %s=%s and %s=%s", columnKey, columnIndexNum - 1, columnKey, columnIndex));
            }
        }
        // Rows without columns, or columns without rows, are refused (with no message). Two empty
        // key lists are allowed and give a zero-length array.
        if (rowsMap.isEmpty() != columnsMap.isEmpty()) {
            throw new IllegalArgumentException();
        }
        // Java cannot create a generic array, so an Object array is cast to V[]. Every cell starts
        // as null; for example, 3 rows and 4 columns give 12 cells.
        @SuppressWarnings("unchecked")
        V[] copy = (V[]) new Object[rowsMap.size() * columnsMap.size()];
        array = copy;
    }

    /**
     * 使用指定Table创建ArrayTable
     *
     * @param table 数据表
     */
    private ArrayTable(Table<R, C, V> table) {
        // The new table takes the source's key sets and their iteration order, so putAll's
        // equal-key check passes and only copies the cells.
        this(table.rowKeySet(), table.columnKeySet());
        putAll(table);
    }

    /**
     * 使用指定行和列创建ArrayTable
     *
     * @param rowKeys    指定行key，不可重复
     * @param columnKeys 指定列key，不可重复
     * @param <R> 行Key
     * @param <C> 列Key
     * @param <V> 值
     * @return ArrayTable
     */
    public static <R, C, V> ArrayTable<R, C, V> create(Iterable<R> rowKeys, Iterable<C> columnKeys) {
        return new ArrayTable<>(rowKeys, columnKeys);
    }

    /**
     * 使用指定Table创建ArrayTable
     *
     * @param table 数据表
     * @param <R> 行Key
     * @param <C> 列Key
     * @param <V> 值
     * @return ArrayTable
     */
    public static <R, C, V> ArrayTable<R, C, V> create(Table<R, C, V> table) {
        return new ArrayTable<>(table);
    }

    @Override
    public boolean contains(R rowKey, C columnKey) {
        // True for any pair of known keys, even when that cell still holds null.
        return rowsMap.containsKey(rowKey) && columnsMap.containsKey(columnKey);
    }

    @Override
    public boolean containsRow(R rowKey) {
        return rowsMap.containsKey(rowKey);
    }

    @Override
    public boolean containsColumn(C columnKey) {
        return columnsMap.containsKey(columnKey);
    }

    @Override
    public boolean containsValue(V value) {
        // Linear scan over every cell. Searching for null matches any cell never set or removed.
        for (var arrayValue : array) {
            if (Objects.equals(value, arrayValue)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public V get(R rowKey, C columnKey) {
        Integer rowIndex, columnIndex;
        rowIndex = rowsMap.get(rowKey);
        columnIndex = columnsMap.get(columnKey);
        // With 4 columns, row index 2 and column index 1 give offset 2 * 4 + 1 = 9. An unknown key
        // returns null, which cannot be told apart from an empty cell.
        return Objects.nonNull(rowIndex) && Objects.nonNull(columnIndex) ?
                array[rowIndex * columnsMap.size() + columnIndex] : null;
    }

    @Override
    public boolean isEmpty() {
        // Size counts cells, not non-null values, so a table whose cells are all null is still not
        // empty. Only a table built with no rows and no columns is empty.
        return array.length == 0;
    }

    @Override
    public int size() {
        return array.length;
    }

    @Override
    public void clear() {
        // The key sets are fixed, so clearing is refused. Cells can be emptied one at a time
        // through remove.
        throw new UnsupportedOperationException();
    }

    @Override
    public V put(R rowKey, C columnKey, V value) {
        // Unknown keys are rejected instead of growing the table. The return value is the previous
        // cell content, null if the cell was empty.
        if (Objects.isNull(rowsMap.get(rowKey))) {
            throw new IllegalArgumentException(String.format(Locale.ROOT, "Row %s not in %s", rowKey, rowsMap.keySet()));
        }
        if (Objects.isNull(columnsMap.get(columnKey))) {
            throw new IllegalArgumentException(String.format(Locale.ROOT, "Column %s not in %s", columnKey, columnsMap.keySet()));
        }
        final Integer rowIndex, columnIndex;
        rowIndex = rowsMap.get(rowKey);
        columnIndex = columnsMap.get(columnKey);
        int index = rowIndex * columnsMap.size() + columnIndex;
        V oldValue = array[index];
        array[index] = value;
        return oldValue;
    }

    @Override
    public void putAll(Table<R, C, V> table) {
        // Set equality ignores order, but the source must have exactly the same row and column
        // keys. Only the entries that the source's row maps report are written; any other cell
        // keeps its current value.
        if (!rowsMap.keySet().equals(table.rowKeySet())) {
            throw new IllegalArgumentException(String.format(Locale.ROOT, "Rows %s not equals %s", table.rowKeySet(), rowsMap.keySet()));
        }
        if (!columnsMap.keySet().equals(table.columnKeySet())) {
            throw new IllegalArgumentException(String.format(Locale.ROOT, "Columns %s equals %s", table.columnKeySet(), columnsMap.keySet()));
        }

        for (R rowKey : table.rowKeySet()) {
            final Integer rowIndex = rowsMap.get(rowKey);
            final Map<C, V> tmpRow = table.row(rowKey);
            tmpRow.forEach((key, value) -> {
                final Integer columnIndex = columnsMap.get(key);
                final int index = rowIndex * columnsMap.size() + columnIndex;
                array[index] = value;
            });
        }
    }

    /**
     * 将指定位置的值置为null。
     *
     * @param rowKey    指定行
     * @param columnKey 指定列
     * @return 原值；
     */
    @Override
    public V remove(R rowKey, C columnKey) {

        // Unknown keys return null without an exception, and the cell stays in the table as null.
        Integer rowIndex = rowsMap.get(rowKey);
        Integer columnIndex = columnsMap.get(columnKey);
        if (rowIndex != null && columnIndex != null) {
            int index = rowIndex * columnsMap.size() + columnIndex;
            if (index < array.length) {
                V oldValue = array[index];
                array[index] = null;
                return oldValue;
            }
        }
        return null;
    }

    @Override
    public Map<C, V> row(R rowKey) {
        // An unknown row yields an empty map. Otherwise the result is a snapshot in a HashMap, so
        // it does not follow column order, it includes nulls for empty cells, and it does not
        // reflect later puts.
        Integer rowIndex = rowsMap.get(rowKey);
        if (rowIndex == null) {
            return Collections.emptyMap();
        }

        Map<C, V> columnValueMap = new HashMap<>();
        for (var columnIndexEntry : columnsMap.entrySet()) {
            final int index = rowIndex * columnsMap.size() + columnIndexEntry.getValue();
            columnValueMap.put(columnIndexEntry.getKey(), array[index]);
        }
        return Collections.unmodifiableMap(columnValueMap);
    }

    @Override
    public Map<R, V> column(C columnKey) {
        // Mirrors row: an unknown column gives an empty map, otherwise a HashMap snapshot keyed by
        // row, with nulls kept.
        Integer columnIndex = columnsMap.get(columnKey);
        if (columnIndex == null) {
            return Collections.emptyMap();
        }

        Map<R, V> rowValueMap = new HashMap<>();
        for (var rowIndexEntry : rowsMap.entrySet()) {
            final int index = rowIndexEntry.getValue() * columnsMap.size() + columnIndex;
            rowValueMap.put(rowIndexEntry.getKey(), array[index]);
        }
        return Collections.unmodifiableMap(rowValueMap);
    }

    @Override
    public Set<R> rowKeySet() {
        // Returns the internal map's live key set, which iterates in construction order.
        return rowsMap.keySet();
    }

    @Override
    public Set<C> columnKeySet() {
        return columnsMap.keySet();
    }

    @Override
    public Collection<V> values() {
        // Copy of the cells in row-major order, nulls included.
        Collection<V> values = new ArrayList<>(Arrays.asList(array));
        return Collections.unmodifiableCollection(values);
    }

    @Override
    public Map<R, Map<C, V>> rowMap() {
        // Nested snapshot built cell by cell. Unlike row, neither the outer map nor the inner maps
        // are wrapped as unmodifiable, but editing them does not touch the table.
        Map<R, Map<C, V>> tempRowMap = new HashMap<>();
        for (var rowIndexEntry : rowsMap.entrySet()) {
            Map<C, V> tempColumnMap = new HashMap<>();
            for (var columnIndexEntry : columnsMap.entrySet()) {
                final int index = rowIndexEntry.getValue() * columnsMap.size() + columnIndexEntry.getValue();
                tempColumnMap.put(columnIndexEntry.getKey(), array[index]);
            }
            tempRowMap.put(rowIndexEntry.getKey(), tempColumnMap);
        }
        return tempRowMap;
    }

    @Override
    public Map<C, Map<R, V>> columnMap() {
        Map<C, Map<R, V>> tempColumnMap = new HashMap<>();
        for (var columnIndexEntry : columnsMap.entrySet()) {
            Map<R, V> tempRowMap = new HashMap<>();
            for (var rowIndexEntry : rowsMap.entrySet()) {
                final int index = rowIndexEntry.getValue() * columnsMap.size() + columnIndexEntry.getValue();
                tempRowMap.put(rowIndexEntry.getKey(), array[index]);
            }
            tempColumnMap.put(columnIndexEntry.getKey(), tempRowMap);
        }
        return tempColumnMap;
    }

    @Override
    public String toString() {
        // Rows and columns appear in construction order, for example {r1={c1=x, c2=null},
        // r2={c1=y, c2=z}}.
        List<String> arrayList = new ArrayList<>();
        for (var rowIndexEntry : rowsMap.entrySet()) {
            List<String> elementList = new ArrayList<>();
            for (var columnIndexEntry : columnsMap.entrySet()) {
                final int index = rowIndexEntry.getValue() * columnsMap.size() + columnIndexEntry.getValue();
                elementList.add(String.format(Locale.ROOT, "%s=%s", columnIndexEntry.getKey(), array[index]));
            }
            String rowString = String.format(Locale.ROOT, "{%s}", String.join(", ", elementList));
            arrayList.add(String.format(Locale.ROOT, "%s=%s", rowIndexEntry.getKey(), rowString));
        }
        return String.format(Locale.ROOT, "{%s}", String.join(", ", arrayList));
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // getClass means only another ArrayTable can be equal. It must then have the same key sets
        // (order ignored) and equal values, compared cell by cell through its get.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        Table<R, C, V> that = (Table<R, C, V>) obj;
        if (Objects.equals(rowsMap.keySet(), that.rowKeySet()) && Objects.equals(columnsMap.keySet(), that.columnKeySet())) {
            for (var rowIndex : rowsMap.entrySet()) {
                for (var columnIndex : columnsMap.entrySet()) {
                    final int index = rowIndex.getValue() * columnsMap.size() + columnIndex.getValue();
                    if (!Objects.equals(array[index], that.get(rowIndex.getKey(), columnIndex.getKey()))) {
                        return false;
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // A sum of per-cell hashes, so the result does not depend on iteration order. Null cells
        // also contribute.
        int result = 0;
        for (var rowIndexEntry : rowsMap.entrySet()) {
            final Map<C, V> tmpRow = row(rowIndexEntry.getKey());
            for (var rowEntry : tmpRow.entrySet()) {
                result += Objects.hash(rowIndexEntry.getKey(), rowEntry.getKey(), rowEntry.getValue());
            }
        }
        return result;
    }
}
