/*
 * Holds a grid as a list of row lists. It offers row, column and cell reads, traversal, and
 * derived matrices that keep chosen rows and drop chosen columns. The column count is read from
 * the first row, so every method that uses column() assumes at least one row and rows of equal
 * length. shear and shearColumn build new row lists, while subMatrix and the list constructor
 * share existing lists.
 */
package com.huawei.baize.base.array;

import com.huawei.baize.base.common.Conditions;
import com.huawei.baize.base.function.TripleConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NonNull;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @description:  matrix
 */
public class Matrix<T> {
    private final List<List<T>> data;

    public Matrix() {
        this.data = new ArrayList<>();
    }

    public Matrix(int rowSize) {
        this.data = new ArrayList<>(rowSize);
    }

    public Matrix<T> addRow(List<T> row) {
        data.add(row);
        return this;
    }

    /**
     * Arrays.asList wraps the array without copying, so the row is fixed-size and later writes to
     * the array show through.
     */
    public Matrix<T> addRow(T[] row) {
        data.add(Arrays.asList(row));
        return this;
    }

    public int row() {
        return data.size();
    }

    /**
     * Taken from row 0 only.
     */
    public int column() {
        return data.get(0).size();
    }

    public Stream<T> getRowStream(int rowIdx) {
        Conditions.requireArgument(rowIdx < row());
        return data.get(rowIdx).stream();
    }

    public List<T> getColumn(int columnIdx) {
        Conditions.requireArgument(columnIdx < column(), "%d,%d", columnIdx, column());
        return data.stream().map(row -> row.get(columnIdx)).collect(Collectors.toList());
    }

    public T get(int rowIdx, int colIdx) {
        Conditions.requireArgument(rowIdx < row(), "%d,%d", rowIdx, row());
        Conditions.requireArgument(colIdx < column(), "%d,%d", colIdx, column());
        return data.get(rowIdx).get(colIdx);
    }

    /**
     * Calls consumer with each element and its row and column index, row by row.
     */
    public void foreach(TripleConsumer<T, Integer, Integer> consumer) {
        int row = row();
        int col = column();
        for (int i = 0; i < row; i++) {
            List<T> array = data.get(i);
            for (int j = 0; j < col; j++) {
                consumer.accept(array.get(j), i, j);
            }
        }
    }

    /**
     * Keeps the rows whose index appears in rowInclusive, in the matrix's own order and once each,
     * then drops every column listed in colExclusive. Example: a 3x3 matrix with rowInclusive [2,
     * 0] and colExclusive [1] gives rows 0 and 2, each holding columns 0 and 2.
     */
    public Matrix<T> shear(@NonNull List<Integer> rowInclusive, @NonNull List<Integer> colExclusive) {
        Conditions.requireArgument(CollectionUtils.isNotEmpty(rowInclusive));
        Matrix<T> shearRowMatrix = new Matrix<>(rowInclusive.size());
        for (int i = 0; i < row(); i++) {
            final int idd = i;
            if (rowInclusive.stream().anyMatch(idx -> idx == idd)) {
                shearRowMatrix.addRow(data.get(i));
            }
        }
        Matrix<T> shearColMatrix = new Matrix<>(rowInclusive.size());
        for (int i = 0; i < shearRowMatrix.row(); i++) {
            List<T> list1 = shearRowMatrix.data.get(i);
            List<T> t = new ArrayList<>();
            for (int j = 0; j < shearRowMatrix.column(); j++) {
                final int idd = j;
                if (colExclusive.stream().noneMatch(idx -> idx == idd)) {
                    t.add(list1.get(j));
                }
            }
            shearColMatrix.addRow(t);
        }
        return shearColMatrix;
    }

    /**
     * Copies every row without the column at colExclusiveIdx.
     */
    public Matrix<T> shearColumn(int colExclusiveIdx) {
        Conditions.requireArgument(colExclusiveIdx < column());
        Matrix<T> shearColMatrix = new Matrix<>(row());
        for (int i = 0; i < row(); i++) {
            List<T> list1 = data.get(i);
            List<T> t = new ArrayList<>();
            for (int j = 0; j < column(); j++) {
                if (j != colExclusiveIdx) {
                    t.add(list1.get(j));
                }
            }
            shearColMatrix.addRow(t);
        }
        return shearColMatrix;
    }

    /**
     * Works like the row step of shear but has no non-empty check, and the kept rows are the same
     * list objects.
     */
    public Matrix<T> subMatrix(@NonNull List<Integer> rowInclusive) {
        Matrix<T> shearRowMatrix = new Matrix<>();
        for (int i = 0; i < row(); i++) {
            final int idd = i;
            if (rowInclusive.stream().anyMatch(idx -> idx == idd)) {
                shearRowMatrix.addRow(data.get(i));
            }
        }
        return shearRowMatrix;
    }

    /**
     * Uses the given list directly, so a change made through either the matrix or the list is
     * visible to the other.
     */
    public Matrix(List<List<T>> data) {
        this.data = data;
    }
}
