/*
 * Strategy for exporting attendance push records: suppose tells whether an implementation serves
 * a match string, print writes the export into the given file, and setFileName names the exported
 * file after the task.
 */
package kd.wtc.wtis.business.attdata.service;

import java.io.File;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeExportFileEvent;

/**
 * 考勤记录打印服务
 */
public interface IAttRecordPrintService {

    /**
     * 是否适用于该匹配串
     */
    boolean suppose(String matchStr);

    /**
     * 打印到文件
     */
    void print(File file, List<String> nameList, List<Long> attItemIdList, IFormView formView);

    /**
     * 设置导出文件名
     */
    void setFileName(BeforeExportFileEvent env, String taskNumber);

}
