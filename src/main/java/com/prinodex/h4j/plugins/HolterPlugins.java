/*
 * Reads a plugin's runtime class annotations to decide how and whether it may be used, and
 * substitutes defaults when an annotation is absent: ANY slot status, MULTIPLE selection, and null
 * for the variation and feature lists. isAllowed passes only when both the variation check and the
 * feature check pass.
 */
package com.prinodex.h4j.plugins;

import com.prinodex.share.Feature;
import com.prinodex.share.Variation;

public class HolterPlugins {
    public static PatientSlotStatus getPatientSlotRequirement(ListPatientPlugin plugin) {
        // These annotations are not inherited, so they must sit on the plugin's concrete class.
        PatientSlotRequirement req = plugin.getClass().getAnnotation(PatientSlotRequirement.class);
        if (null == req)
            return PatientSlotStatus.ANY;
        return req.value();
    }


	public static PatientSelectionCount getSelectionRequirement(ListPatientPlugin plugin) {
        SelectionCount req = plugin.getClass().getAnnotation(SelectionCount.class);
        if (null == req)
            return PatientSelectionCount.MULTIPLE;
        return req.value();
	}

	public static Variation[] getVariations(HolterPlugin plugin) {
		VariationRequirement req= plugin.getClass().getAnnotation(VariationRequirement.class);
		if (req == null)
			return null;
		return req.value();
	}

	public static Feature[] getFeaturesRequired(HolterPlugin plugin) {
		FeatureRequirement req= plugin.getClass().getAnnotation(FeatureRequirement.class);
		if (req == null)
			return null;
		return req.value();
	}

	public static Feature[] getFeaturesExcluded(HolterPlugin plugin) {
		FeatureExclusion req= plugin.getClass().getAnnotation(FeatureExclusion.class);
		if (req == null)
			return null;
		return req.value();
	}

	public static boolean isAllowed(HolterPlugin plugin) {
		return isVariationAllowed(plugin) && isFeatureAllowed(plugin);
	}

	/**
	 * Fails if any required feature is inactive, then if any excluded feature is active; a plugin
	 * with neither annotation is allowed.
	 */
	public static boolean isFeatureAllowed(HolterPlugin plugin) {
		Feature[] features= getFeaturesRequired(plugin);
		boolean status= true;
		if (features != null)
			for (Feature v: features) {
				if (!v.isActive())
					status= false;
			}
		if (!status)
			return false;

		features= getFeaturesExcluded(plugin);
		if (features != null)
			for (Feature v: features) {
				if (v.isActive())
					status= false;
			}

		return status;
	}
	public static boolean isVariationAllowed(HolterPlugin plugin) {
		Variation[] variations= getVariations(plugin);
		if (variations == null)
			return true;
		// At least one listed variation must be selected, so an empty list denies the plugin.
		for (Variation v: variations) {
			if (v.isSelected())
				return true;
		}
		return false;
	}


}
