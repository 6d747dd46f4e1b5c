package amazon.devices.core.common;

import java.util.List;

public class Constant {

    public static class DOCTYPE {

        /** Types that make a project: the top of an asset's folder chain. */
        public static final List<String> PROJECT_TYPES = List.of("CreativeContent", "ProductionCreativeContent",
                "BrandStrategyCreativeContent", "IPContentCreation", "ThreeDCreativeContent",
                "RetailExperienceContentCreation");

        public static final List<String> ASSET_TYPES = List.of("CreativeAsset", "DeviceAsset");
    }
}
