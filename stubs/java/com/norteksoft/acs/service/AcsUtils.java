package com.norteksoft.acs.service;

import org.springframework.stereotype.Service;

/**
 * Stand-in for the platform's account service; IntegrationManager autowires it and calls nothing.
 */
@Service
public class AcsUtils {
}
