// Stand-in for the platform's OrgProp: a base data property referring to an organization.
package kd.bos.entity.property;

/**
 * 组织属性。
 */
public class OrgProp extends BasedataProp {
}
