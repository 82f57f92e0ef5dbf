package com.mitevan.services.calloutbic;

/**
 * @class OutputParameter
 *
 * Defines a Work Output Parameter for a Callout BIC.
 * 
 */
public class OutputParameter
{
  private String name = null;
  private String description = null;

  /**
   * Constructor.
   *
   * @param name the name of the parameter
   * @param description the description of the parameter
   */
  OutputParameter(String name, String description)
  {
    setName(name);
    setDescription(description);
  }

  /**
   * Get the name of the parameter.
   *
   * @return the parameter name
   */
  public String getName()
  {
    return(name);
  }

  /**
   * Set the name of the parameter.
   *
   * @param name the parameter name
   */
  protected void setName(String name)
  {
    this.name = name;
  }

  /**
   * Get the description of the parameter.
   *
   * @return the parameter description
   */
  public String getDescription()
  {
    return(description);
  }

  /**
   * Set the description of the parameter.
   *
   * @param description the parameter description
   */
  protected void setDescription(String description)
  {
    this.description = description;
  }
}
