/*
 * Empty subclass of BaseModel; it adds no fields or methods.
 */
package Model.Outliers;

import Model.BaseModel;

public class BaseOutliers extends BaseModel
{
}
