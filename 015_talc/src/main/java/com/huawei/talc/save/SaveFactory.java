/*
 * Maps a save mode to a new Save on each call. Modes 1 and 2 both give FileSave, and 0 or any
 * other value gives NotSave.
 */
package com.huawei.talc.save;

public final class SaveFactory {
    private SaveFactory() {
    }
    
    /**
     * 初始化保存方式
     * @param saveMode 保存模式
     * @return Save
     */
    public static Save getSave(final int saveMode) {
        switch (saveMode) {
            case 0:
                return new NotSave();
            
            case 1:
            case 2:
                return new FileSave();
            
            default:
                return new NotSave();
        }
    }
    
}
