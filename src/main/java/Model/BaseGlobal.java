/*
 * The type of a model's global settings object (getBaseGlobal); the models here have none.
 */
package Model;

public class BaseGlobal
{
}
