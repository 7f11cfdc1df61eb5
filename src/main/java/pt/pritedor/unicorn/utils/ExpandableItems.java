/*
 * Pairs a group ServiceData with its child items for an expandable list. Children come either as
 * ServiceData or as ParticipoOption. The group's type string selects which list the accessors
 * read: "labels" reads the ServiceData list, "participo" reads the option list, and any other type
 * reports no children.
 */
package pt.pritedor.unicorn.utils;

import java.util.List;

import pt.pritedor.unicorn.services.ParticipoOption;
import pt.pritedor.unicorn.services.ServiceData;

public class ExpandableItems {
    private List<ServiceData> childrenItemsServiceData;
    private List<ParticipoOption> childrenItemsParticipoOption;
    private ServiceData serviceData;

    public ExpandableItems(ServiceData serviceData, List<ServiceData> childrenItems) {
        this.serviceData = serviceData;
        this.childrenItemsServiceData = childrenItems;
        childrenItemsParticipoOption = null;
    }

    /**
     * The unused String parameter only separates this overload from the first constructor. Both
     * List parameters erase to the same type, so without it the two signatures would clash.
     */
    public ExpandableItems(ServiceData serviceData, List<ParticipoOption> childrenItems, String whichConstructor) {
        this.serviceData = serviceData;
        childrenItemsServiceData = null;
        childrenItemsParticipoOption = childrenItems;
    }
    public ExpandableItems(ServiceData serviceData) {
        this.serviceData = serviceData;
        childrenItemsServiceData = null;
        childrenItemsParticipoOption = null;
    }

    public String getGroupType() {
        return serviceData.getType();
    }

    /**
     * Group types other than "labels" and "participo" report 0 children, whichever list was
     * supplied.
     */
    public int getChildCount() {
        if (serviceData.getType().equals("labels")) {
            return childrenItemsServiceData.size();
        }
        else if (serviceData.getType().equals("participo")) {
            return childrenItemsParticipoOption.size();
        }
        return 0;
    }


    /**
     * The index must be within the selected list's size. Other group types return null, and
     * callers must cast the result according to getGroupType.
     */
    public Object getChildAt(int id) {
        if (serviceData.getType().equals("labels")) {
            return childrenItemsServiceData.get(id);
        }
        else if (serviceData.getType().equals("participo")) {
            return childrenItemsParticipoOption.get(id);
        }
        return null;
    }

    public ServiceData getGroup() {
        return serviceData;
    }

}
