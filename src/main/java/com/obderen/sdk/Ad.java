package com.obderen.sdk;

/**
 * A class which represents an Obderen ad. It holds configuration
 * data which might be required by the different types of Obderen ad implementations.
 */
public class Ad {

    private AdParameters adParameters = new AdParameters();

    /**
     * Gets the Ad's optional parameters
     *
     * @return The Ad's optional parameters
     */
    public AdParameters getAdParameters() {
        return adParameters;
    }

    /**
     * Sets the Ad's optional parameters.
     * Note: This method will overwrite any existing optional parameters.
     * To amend the existing parameters, use @{link getAdParameters()}
     *
     * @param adParameters The Ad's optional parameters
     * @see {@link AdParameters}
     */
    public void setAdParameters(AdParameters adParameters) {
        // A null argument empties this Ad's parameters. Otherwise both maps are copied into the
        // existing object, so the passed AdParameters is not kept by this Ad.
        if (adParameters == null){
            this.adParameters.clear();
        } else {

            this.adParameters.setObderenParameters(adParameters.getObderenParameters());
            this.adParameters.setUserParameters(adParameters.getUserParameters());
        }
    }
}
