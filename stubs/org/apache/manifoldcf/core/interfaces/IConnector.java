/*
 * Stand-in for the crawler framework, which this repository does not hold (see README, stubs/).
 * What every connector offers: a check of its connection, the configuration pages of a connection
 * and the specification pages of a job stage. A page header adds the connector's tab names to the
 * list it is handed; a post hook reads the posted form into the parameters it is handed and
 * answers an error text, or null when the form was accepted.
 */
package org.apache.manifoldcf.core.interfaces;

import java.util.List;
import java.util.Locale;

public interface IConnector {
    String check() throws ManifoldCFException;

    void outputConfigurationHeader(IThreadContext tc, IHTTPOutput out, Locale locale, ConfigParams parameters,
            List<String> tabs) throws ManifoldCFException;

    void outputConfigurationBody(IThreadContext tc, IHTTPOutput out, Locale locale, ConfigParams parameters,
            String tabName) throws ManifoldCFException;

    String processConfigurationPost(IThreadContext tc, IPostParameters postParameters, Locale locale,
            ConfigParams parameters) throws ManifoldCFException;

    void viewConfiguration(IThreadContext tc, IHTTPOutput out, Locale locale, ConfigParams parameters)
            throws ManifoldCFException;

    void outputSpecificationHeader(IHTTPOutput out, Locale locale, Specification spec, int sequenceNumber,
            List<String> tabs) throws ManifoldCFException;

    void outputSpecificationBody(IHTTPOutput out, Locale locale, Specification spec, int sequenceNumber,
            int actualSequenceNumber, String tabName) throws ManifoldCFException;

    String processSpecificationPost(IPostParameters postParameters, Locale locale, Specification spec,
            int sequenceNumber) throws ManifoldCFException;

    void viewSpecification(IHTTPOutput out, Locale locale, Specification spec, int sequenceNumber)
            throws ManifoldCFException;
}
