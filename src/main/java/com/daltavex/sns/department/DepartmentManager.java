/*
 * Lazily created singleton that forwards every department operation to the database layer's
 * department interface. The first getInstance call builds the instance, and its constructor
 * fetches that interface from DatabaseManager by class and ID. The query and delete operations
 * take an enterprise code that scopes which rows they touch. insertDepartment is used after a
 * successful create, with the enterprise code already set on the bean.
 */
package com.daltavex.sns.department;

import com.daltavex.sns.db.DatabaseManager;
import com.daltavex.sns.db.IDatabaseManager;

import java.util.List;

/**
 * 部门Manager
 */
public class DepartmentManager implements IDepartmentManager{
    /**
     * Static, but assigned only in the private constructor, so it becomes usable once the first
     * getInstance call has built the instance.
     */
    private static IDatabaseManager.IDBMDepartment dbmDepartment;
    private static DepartmentManager instance=null;

    /**
     * Returns the interface type. The first call creates the instance, and later calls return the
     * same object.
     */
    public static IDepartmentManager getInstance(){
        if(instance==null)
            instance=new DepartmentManager();
        return instance;
    }

    private DepartmentManager(){
        dbmDepartment= DatabaseManager.queryInterface(IDatabaseManager.IDBMDepartment.class, IDatabaseManager.IDBMDepartment.ID);
    }
    @Override
    public void deleteDepartmentByDepartId(String departmentId, String qyesCode) {
        dbmDepartment.deleteDepartmentInfo(departmentId, qyesCode);
    }

    @Override
    public void deleteDepartmentByQyescode(String qyesCode) {
        dbmDepartment.deleteAllDepartment(qyesCode);
    }

    /**
     * 插入部门信息
     * @param departmentInfoBean
     */
    @Override
    public void insertDepartment(DepartmentInfoBean departmentInfoBean) {
        // Delegates to the database save call. CreateDepartmentActivity sets the enterprise code
        // on the bean before calling this.
        dbmDepartment.save(departmentInfoBean);
    }

    @Override
    public List<DepartmentInfoBean> getDepartmentListByQyescode(String qyescode) {
        return dbmDepartment.getDepartmentListByQyescode(qyescode);
    }

    /**
     * 根据父id查找部门
     * @param parentId
     * @param qyesCode
     * @return
     */
    @Override
    public List<DepartmentInfoBean> getDepartmentListByParentOrgId(String parentId, String qyesCode) {
        // Returns the departments whose parent is parentId within one enterprise. The result is
        // whatever the database layer returns.
        return dbmDepartment.queryDepartmentInfos(parentId,qyesCode);
    }

    /**
     * 根据父组织id删除部门
     * @param parentId
     * @param qyesCode
     */
    @Override
    public void deleteDepartmentByParentOrtId(String parentId, String qyesCode) {
        // Removes the rows under the given parent within one enterprise code.
        dbmDepartment.deleteDepartmentInfoByParentId(parentId, qyesCode);
    }

    /**
     * 部门成员数
     * @param departmentId
     * @param qyesCode
     * @return
     */
    @Override
    public int getDepartmentMemberCount(String departmentId, String qyesCode) {
        // The count comes from the database query, not from any bean's departmentMemCount field.
        return dbmDepartment.queryDepartmentMemCount(departmentId,qyesCode);
    }

    @Override
    public DepartmentInfoBean getDepartmentInfo(String departmentId, String qyesCode) {
        return null;
    }

    @Override
    public void deleteNoParemntDepartment(String qyesCode) {
        dbmDepartment.deleteNoParemntDepartment(qyesCode);
    }

    @Override
    public List<DepartmentInfoBean> getDepartmentListHasNoParentDep(String qyesCode) {
        return dbmDepartment.queryDepartmentHasNoParentDep(qyesCode);
    }

    @Override
    public String getParentDepartmentId(String departmentId, String qyesCode) {
        // Looks up the parent id of one department within the given enterprise code.
        return dbmDepartment.getParentDepId(departmentId,qyesCode);
    }
}
