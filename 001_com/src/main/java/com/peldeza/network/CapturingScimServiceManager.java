package com.peldeza.network;

import com.peldeza.attributes.AttributeService;
import com.peldeza.settings.ApplicationSettings;
import com.peldeza.stepsdsl.PipelineException;
import com.peldeza.stepsdsl.ScimServiceManager;
import com.unboundid.scim2.client.ScimService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service manager whose getScimService always goes through the superclass's capturing variant, so
 * every instance name gets a capturing service.
 */
public class CapturingScimServiceManager extends ScimServiceManager
{
    private static final Logger log = LoggerFactory.getLogger( CapturingScimServiceManager.class );

    /**
     * Construct an instance of this class with a reference to AttributeService, ApplicationSettings
     *
     * @param attributeService     Used to retrieve dynamic pipeline attributes.
     * @param applicationSettings Used to retrieve static application settings.
     */
    public CapturingScimServiceManager( AttributeService attributeService,ApplicationSettings applicationSettings )
    {
        super( attributeService,applicationSettings );
    }

    @Override
    public ScimService getScimService( String instanceName ) throws PipelineException
    {
        // Always passes true. The instance name is forwarded unchanged, and PipelineException
        // propagates to the caller.
        return super.getCapturingScimService( instanceName,true );
    }
}
