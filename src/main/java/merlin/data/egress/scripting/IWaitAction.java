/*
 * Declares a behavior action that makes an occupant wait, with a MODE property defaulting to AVOID
 * and typed get/set by property key; such actions are not immediate by default.
 */
package merlin.data.egress.scripting;

import common.data.WaitMode;

import java.util.Set;

import merlin.data.NamedMerlinObj;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Sets;

public interface IWaitAction extends IBehaviorAction {

    IPropertySet.Prop<WaitMode> MODE = new IPropertySet.Prop<>("IWaitAction.MODE", WaitMode.AVOID);

    Set<Object> PROP_TYPES = Sets.fromArrayLHS(NamedMerlinObj.NAME, MODE);

    @Override
    default boolean isImmediate() {
        return false;
    }

    <T> T get(IPropertySet.Prop<T> property);

    <T> void set(IPropertySet.Prop<T> property, T value);

}
