/*
 * Declares the storage operations for department records: inserting one bean, several kinds of
 * deletion, lookups by parent id, by org code or by department id, a parent-id query and a member
 * count. Most methods take two strings that are passed by position only, so each caller must
 * supply them in the order the implementing class expects.
 */
package com.daltavex.sns.department;

import java.util.List;

/**
 * In Java an interface and its methods are already abstract, so these abstract modifiers change
 * nothing.
 */
public abstract interface IDepartmentManager
{
  public abstract void insertDepartment(DepartmentInfoBean paramDepartmentInfoBean);

  public abstract void deleteDepartmentByParentOrtId(String paramString1, String paramString2);

  public abstract void deleteNoParemntDepartment(String paramString);

  public abstract void deleteDepartmentByDepartId(String paramString1, String paramString2);

  public abstract String getParentDepartmentId(String paramString1, String paramString2);

  public abstract List<DepartmentInfoBean> getDepartmentListByParentOrgId(String paramString1, String paramString2);

  public abstract List<DepartmentInfoBean> getDepartmentListByQyescode(String paramString);

  /**
   * Returns a primitive int, so there is no null result to signal "not found".
   */
  public abstract int getDepartmentMemberCount(String paramString1, String paramString2);

  public abstract DepartmentInfoBean getDepartmentInfo(String paramString1, String paramString2);

  public abstract void deleteDepartmentByQyescode(String paramString);

  public abstract List<DepartmentInfoBean> getDepartmentListHasNoParentDep(String paramString);
}
