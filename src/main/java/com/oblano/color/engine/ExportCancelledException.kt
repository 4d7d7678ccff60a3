/*
 * Thrown by ExportControl.checkActive once an export has been cancelled.
 */
package com.oblano.color.engine

class ExportCancelledException : Exception("已取消导出")
