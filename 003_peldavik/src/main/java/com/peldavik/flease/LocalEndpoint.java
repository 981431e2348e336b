package com.peldavik.flease;

/**
 * Represents the <b>localhost</b> as a {@link FleaseEndpoint}.
 * <p>
 * Identity based equality and single instance.
 */
class LocalEndpoint implements FleaseEndpoint {

    @Override
    public String getName() {
        return "LOCAL";
    }
     
   @Override
   public String toString() {
       return "FleaseEndpoint@" + getName();
   }
     
   @Override
   public boolean equals(Object other) {
       // Identity equality, so only the single LOCAL instance matches. The inherited identity
       // hashCode stays consistent with this.
       return other == this;
   }    
}
