// Stand-in for the accounting platform: the operation log service; each log is a bos_log object.
package kd.bos.log.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ILogService {
    void addLog(DynamicObject log);
}
