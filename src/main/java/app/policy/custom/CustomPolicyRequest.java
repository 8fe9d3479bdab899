/*
 * Request body for the custom policy call. It wraps PolicyMetadata params and the category taken
 * from them, and it loads from JSON, compares, merges and serializes them.
 */
package app.policy.custom;

import app.policy.PolicyMetadata;

import app.logging.Logger;

public class CustomPolicyRequest
{
     public static final String
            LOG_TAG = "e";

    public String category;

    public PolicyMetadata params;

    public String getCategory()
    {
        return this.category;
    }

    public void setParams(PolicyMetadata params)
    {
        this.params = params;

    }

       /**
        * Returns false when this request has no params or other is null; otherwise the comparison
        * is left to PolicyMetadata.isSameAs.
        */
       public boolean sameParamsAs(CustomPolicyRequest other)
    {
        if (this.params != null && other != null)
        {
            return this.params.isSameAs(other.params);
        }
        return false;

    }

    // The category is taken from the "category" entry of the additional info
    public boolean loadFromJson(String json)
    {
        // Params are replaced before parsing and reset to null on an exception. When the category
        // is missing, the parsed params stay in place while false is returned, and the category
        // keeps its previous value.
        try
        {
            this.params = new PolicyMetadata();
            this.params.loadFromJson(json);

            if (this.params.getAdditionalInfo() != null && this.params.getAdditionalInfo().containsKey("category"))
            {
                this.category = this.params.getAdditionalInfo().get("category");
            }
            else
            {
                Logger.error(LOG_TAG,"Category is not present");
                return false;
            }
            return true;
        }
        catch (Exception e)
        {
            Logger.error(LOG_TAG,"Exception in load :" + e.getMessage());
            this.params = null;
            return false;
        }

    }

    public PolicyMetadata getParams()
    {
        return this.params;
    }

    /**
     * Needs this request's params to be set; the other request's params are merged into them.
     */
    public void mergeParams(CustomPolicyRequest other)
    {
        this.getParams().merge(other.params);
    }

    /**
     * Returns null when params are unset or serialization throws; fetchFromServer posts this
     * string as the request body.
     */
    public String toJson()
    {
        String json = null;

        try
        {
            if (this.params != null)
            {
                json = this.params.toJson();
            }
        }
        catch (Exception e)
        {
            Logger.error(LOG_TAG,"Exception in toJSON" + e.getMessage());
        }
        return json;
    }
}
