/*
 * Serves REST endpoints under /webservices that list, create, update, read, delete, enable, import
 * and export external web-service definitions, preview calls, and build descriptors, stage
 * interfaces, mappers and parsers from fetched or posted content. The endpoints hand their work to
 * the injected managers or the runtime provider, so the setters must run before any request
 * arrives. Failures become a WebApplicationException with status 500. A configuration exception
 * carries its own localized error info, and any other failure gets a generic unexpected-error info
 * that holds its message. Remote descriptors are fetched with the HTTP fluent API, through a
 * shared static executor when the host-verification manager reports that configuration.
 */
package com.pb.spectrum.platform.stages.externalws.config.ws;

import com.g1.dcg.manager.Manager;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.api.LocalizedErrorInfo;
import com.pb.spectrum.api.security.NoHostOpVerifierManager;
import com.pb.spectrum.api.security.ProductAclManager;
import com.pb.spectrum.api.security.ProductSecurityException;
import com.pb.spectrum.api.security.Securable;
import com.pb.spectrum.platform.stages.externalws.api.WebServiceInvokerDefinition;
import com.pb.spectrum.platform.stages.externalws.api.WebServiceInvokerDescriptor;
import com.pb.spectrum.platform.stages.externalws.api.config.DuplicateExternalWSConfigurationException;
import com.pb.spectrum.platform.stages.externalws.api.config.ExternalWSConfigurationException;
import com.pb.spectrum.platform.stages.externalws.api.runtime.ExternalWSPreview;
import com.pb.spectrum.platform.stages.externalws.api.runtime.ExternalWSRuntimeProvider;
import com.pb.spectrum.platform.stages.externalws.config.ExternalWSConfigurationManager;
import com.pb.spectrum.platform.stages.externalws.config.ExternalWSMetadataConfigurationManager;
import com.pb.spectrum.platform.stages.externalws.config.descriptor.Descriptor;
import com.pb.spectrum.platform.stages.externalws.config.impl.generator.SchemaDescriptor;
import com.pb.spectrum.platform.stages.externalws.mapping.mapper.Mapper;
import com.pb.spectrum.platform.stages.externalws.mapping.node.DataNodeParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;

/**
 * Resource root for every endpoint below; the only instance state is the collaborators injected
 * through the setters, so requests share nothing mutable except the static executor.
 */
@Path("/webservices") @Manager
public class ExternalWSConfigurationJAXRSService
{

	/**
	 * Stores, reads, updates, deletes, enables and imports definitions; a null return from its get
	 * is how "not found" is detected below.
	 */
	private ExternalWSConfigurationManager externalWSConfigurationManager;

	/**
	 * Generates stage interfaces, descriptors, mappers and parsers from definitions or raw schema
	 * and sample text.
	 */
	private ExternalWSMetadataConfigurationManager externalWSMetadataConfigurationManager;

	/**
	 * Runs preview calls against a definition once its stage interface has been generated.
	 */
	private ExternalWSRuntimeProvider externalWSRuntimeProvider;

	/**
	 * Fills in permissions on each listed descriptor before the list is returned.
	 */
	private ProductAclManager productAclManager;

    /**
     * Decides per request whether descriptor downloads go through the static executor or through
     * the fluent API's default request execution.
     */
    private NoHostOpVerifierManager noHostOpVerifierManager;

    /**
     * Shared by all instances and built once when the class loads, so its pooled connection
     * manager is reused across descriptor downloads.
     */
    static Executor executor;

    static {
        // An exception thrown here escapes a static initializer, so the JVM reports it as
        // ExceptionInInitializerError and the class cannot load; the response it carries is never
        // sent to a client.
        try {
            executor = Executor.newInstance(noSslHttpClient());
        } catch (KeyManagementException e){
            throw new WebApplicationException(e, Response.status(Status.INTERNAL_SERVER_ERROR).entity("Error while creating Http Client").build());
        } catch (NoSuchAlgorithmException e){
            throw new WebApplicationException(e, Response.status(Status.INTERNAL_SERVER_ERROR).entity("Error while creating Http Client").build());
        } catch (KeyStoreException e){
            throw new WebApplicationException(e, Response.status(Status.INTERNAL_SERVER_ERROR).entity("Error while creating Http Client").build());
        }

    }


    /**
     * Must be set before readDescriptor(URL, ...) is called, since that method calls this manager
     * on every request without a null check.
     */
    public void setNoHostOpVerifierManager(NoHostOpVerifierManager noHostOpVerifierManager) {
		this.noHostOpVerifierManager =  noHostOpVerifierManager;
    }

	public void setExternalWSConfigurationManager(ExternalWSConfigurationManager externalWSConfigurationManager)
	{
		this.externalWSConfigurationManager = externalWSConfigurationManager;
	}

	public void setExternalWSMetadataConfigurationManager(
			ExternalWSMetadataConfigurationManager externalWSMetadataConfigurationManager)
	{
		this.externalWSMetadataConfigurationManager = externalWSMetadataConfigurationManager;
	}

	public void setExternalWSRuntimeProvider(ExternalWSRuntimeProvider externalWSRuntimeProvider)
	{
		this.externalWSRuntimeProvider = externalWSRuntimeProvider;
	}

	public void setProductAclManager(ProductAclManager productAclManager)
	{
		this.productAclManager = productAclManager;
	}

	/**
	 * Returns all stored definitions after setPermissions runs on each one; a
	 * ProductSecurityException from that step lands in the Throwable branch and becomes the
	 * generic 500.
	 */
	@Path("/external") @GET @Produces(MediaType.APPLICATION_JSON)
	public List<WebServiceInvokerDescriptor> list()
	{
		try
		{
			List<WebServiceInvokerDescriptor> descriptors = externalWSConfigurationManager.list();
			setPermissions(descriptors);
			return descriptors;
		}
		catch (ExternalWSConfigurationException e)
		{
			throw new WebApplicationException(e, Response.status(Status.INTERNAL_SERVER_ERROR)
					.entity(e.getLocalizedErrorInfo()).build());
		}
		catch (Throwable t)
		{
			// Generic error shape used across the class: the message is both the text and the
			// "error" argument of the unexpectedError key, so a throwable with a null message
			// yields null in both.
			LocalizedErrorInfo errorInfo = new LocalizedErrorInfo(t.getMessage(), "pb.server.error.unexpectedError",
				Collections.singletonMap("error", t.getMessage()));
			throw new WebApplicationException(t,
					Response.status(Status.INTERNAL_SERVER_ERROR).entity(errorInfo).build());
		}
	}

	/**
	 * PUT creates a new definition from the JSON body and answers 200 with no entity.
	 */
	@Path("/external") @PUT @Consumes(MediaType.APPLICATION_JSON)
	public Response createDefinition(WebServiceInvokerDefinition definition)
	{
		try
		{
			externalWSConfigurationManager.create(definition);
			return Response.ok().build();
		}
		catch (ExternalWSConfigurationException e)
		{
			throw new WebApplicationException(e, Response.status(Status.INTERNAL_SERVER_ERROR)
					.entity(e.getLocalizedErrorInfo()).build());
		}
		catch (Throwable t)
		{
			LocalizedErrorInfo errorInfo = new LocalizedErrorInfo(t.getMessage(), "pb.server.error.unexpectedError",
				Collections.singletonMap("error", t.getMessage()));
			throw new WebApplicationException(t, Response.status(Status.INTERNAL_SERVER_ERROR).entity(errorInfo)
					.build());
		}
	}

	@Path("/external/{name}") @POST @Consumes(MediaType.APPLICATION_JSON)
	public Response updateDefinition(@PathParam("name") String name, WebServiceInvokerDefinition definition)
	{
		try
		{
			// The existence check uses the path name, while the update itself uses only the body,
			// so the path decides the 404 and the body decides what is written.
			if (externalWSConfigurationManager.get(name) == null)
			{
				return Response.status(Status.NOT_FOUND).build();
			}
			externalWSConfigurationManager.update(definition);
			return Response.ok().build();
		}
		catch (ExternalWSConfigurationException e)
		{
			throw new WebApplicationException(e, Response.status(Status.INTERNAL_SERVER_ERROR)
					.entity(e.getLocalizedErrorInfo()).build());
		}
		catch (Throwable t)
		{
			LocalizedErrorInfo errorInfo = new LocalizedErrorInfo(t.getMessage(), "pb.server.error.unexpectedError",
				Collections.singletonMap("error", t.getMessage()));
			throw new WebApplicationException(t, Response.status(Status.INTERNAL_SERVER_ERROR).entity(errorInfo)
					.build());
		}
	}

	/**
	 * Returns 404 when the manager has no definition under the name.
	 */
	@Path("/external/{name}") @GET @Produces(MediaType.APPLICATION_JSON)
	public WebServiceInvokerDefinition getDefinition(@PathParam("name") String name)
	{
		try
		{
			WebServiceInvokerDefinition definition = externalWSConfigurationManager.get(name);
			if (definition == null)
			{
				throw new WebApplicationException(Status.NOT_FOUND);
			}
			return definition;
		}
		catch (ExternalWSConfigurationException e)
		{
			throw new WebApplicationException(e, Response.status(Status.INTERNAL_SERVER_ERROR)
					.entity(e.getLocalizedErrorInfo()).build());
		}
		catch (WebApplicationException e)
		{
			throw e;
		}
		catch (Throwable t)
		{
			LocalizedErrorInfo errorInfo = new LocalizedErrorInfo(t.getMessage(), "pb.server.error.unexpectedError",
				Collections.singletonMap("error", t.getMessage()));
			throw new WebApplicationException(t,
					Response.status(Status.INTERNAL_SERVER_ERROR).entity(errorInfo).build());
		}
	}

	/**
	 * Answers 200 whenever the manager's delete returns without throwing; this method does no
	 * existence check of its own.
	 */
	@Path("/external/{name}") @DELETE
	public Response deleteDefinition(@PathParam("name") String name)
	{
		try
		{
			externalWSConfigurationManager.delete(name);
			return Response.ok().build();
		}
		catch (ExternalWSConfigurationException e)
		{
			throw new WebApplicationException(e, Response.status(Status.INTERNAL_SERVER_ERROR)
					.entity(e.getLocalizedErrorInfo()).build());
		}
		catch (Throwable t)
		{
			LocalizedErrorInfo errorInfo = new LocalizedErrorInfo(t.getMessage(), "pb.server.error.unexpectedError",
				Collections.singletonMap("error", t.getMessage()));
			throw new WebApplicationException(t,
					Response.status(Status.INTERNAL_SERVER_ERROR).entity(errorInfo).build());
		}
	}

	/**
	 * The boolean comes from the request body and is passed straight to the manager, so the same
	 * endpoint both enables and disables.
	 */
	@Path("/external/{name}/enable") @PUT
	public Response enableDefinition(@PathParam("name") String name, boolean enabled)
	{
		try
		{
			externalWSConfigurationManager.enable(name, enabled);
			return Response.ok().build();
		}
		catch (ExternalWSConfigurationException e)
		{
			throw new WebApplicationException(e, Response.status(Status.INTERNAL_SERVER_ERROR)
					.entity(e.getLocalizedErrorInfo()).build());
		}
		catch (Throwable t)
		{
			LocalizedErrorInfo errorInfo = new LocalizedErrorInfo(t.getMessage(), "pb.server.error.unexpectedError",
				Collections.singletonMap("error", t.getMessage()));
			throw new WebApplicationException(t,
					Response.status(Status.INTERNAL_SERVER_ERROR).entity(errorInfo).build());
		}
	}

	/**
	 * The stage interface is generated from the preview's own definition first, because the
	 * runtime provider needs it to shape the preview rows.
	 */
	@POST @Path("/external/preview") @Consumes(MediaType.APPLICATION_JSON) @Produces(MediaType.APPLICATION_JSON)
	public List<Map<String, Object>> preview(ExternalWSPreview preview)
	{
		try
		{
			StageInterface stageInterface =
					externalWSMetadataConfigurationManager.generateStageInterface(preview.getDefinition());
			return externalWSRuntimeProvider.preview(preview, stageInterface);
		}
		catch (Throwable t)
		{
			LocalizedErrorInfo errorInfo = new LocalizedErrorInfo(t.getMessage(), "pb.server.error.unexpectedError",
				Collections.singletonMap("error", t.getMessage()));
			throw new WebApplicationException(t,
					Response.status(Status.INTERNAL_SERVER_ERROR).entity(errorInfo).build());
		}
	}

	/**
	 * Same behaviour as getDefinition, including its 404 for unknown names and its error mapping.
	 */
	@GET @Path("/export/{name}") @Produces(MediaType.APPLICATION_JSON)
	public WebServiceInvokerDefinition exportDefinition(@PathParam("name") String name)
	{
		return this.getDefinition(name);
	}

	/**
	 * The overwrite flag from the path tells the manager whether an existing definition of the
	 * same name may be replaced.
	 */
	@POST @Path("/import/{overwrite}") @Consumes(MediaType.APPLICATION_OCTET_STREAM)
	public Response importDefinition(InputStream attachmentInputStream, @PathParam("overwrite") boolean overwrite)
	{
		try
		{
			externalWSConfigurationManager.importDefinition(attachmentInputStream, overwrite);
			return Response.ok().build();
		}
		catch (DuplicateExternalWSConfigurationException e)
		{
			return Response.status(Status.CONFLICT).build();
		}
		catch (ExternalWSConfigurationException e)
		{
			throw new WebApplicationException(e, Response.status(Status.INTERNAL_SERVER_ERROR)
					.entity(e.getLocalizedErrorInfo()).build());
		}
		catch (Throwable t)
		{
			LocalizedErrorInfo errorInfo = new LocalizedErrorInfo(t.getMessage(), "pb.server.error.unexpectedError",
				Collections.singletonMap("error", t.getMessage()));
			throw new WebApplicationException(t,
					Response.status(Status.INTERNAL_SERVER_ERROR).entity(errorInfo).build());
		}
	}

	/**
	 * Downloads a descriptor from the given URL, then returns both the parsed descriptor and the
	 * raw text; a missing url makes url.toURI() throw, which ends in the generic 500.
	 */
	@GET @Path("/metadata/descriptor") @Produces(MediaType.APPLICATION_JSON)
	public ContentDescriptor readDescriptor(@QueryParam("url") URL url, @QueryParam("username") String username,
			@QueryParam("password") String password) throws IOException
	{
		InputStream inputStream = null;
		try
		{

			// The credentials are encoded before the username check but sent only when the
			// username is non-empty; for example "u" and "p" become Base64 of "u:p" in a Basic
			// Authorization header.
			final byte[] encoded = Base64.getEncoder().encode( (username+":"+password).getBytes());
			if (username != null && !username.isEmpty())
			{
                // When the manager reports the no-verification configuration, the request goes
                // through the static executor and its permissive SSL client; otherwise it uses the
                // fluent API's default execution.
                if(noHostOpVerifierManager.isNoHostOpVerifierConfiguration()) {
                    // returnContent() turns a response status of 300 or above into an exception,
                    // which reaches the Throwable branch as a 500.
                    inputStream = executor.execute(Request.Get(url.toURI()).addHeader("Authorization", "Basic " + new String(encoded)))
                            .returnContent()
                            .asStream();
                } else {
                    inputStream = Request.Get(url.toURI())
                            .addHeader("Authorization", "Basic " + new String(encoded))
                            .execute()
                            .returnContent()
                            .asStream();
                }

			}
			else
			{
                if(noHostOpVerifierManager.isNoHostOpVerifierConfiguration()) {
                    inputStream = executor.execute(Request.Get(url.toURI()))
                            .returnContent()
                            .asStream();
                } else {
                    inputStream = Request.Get(url.toURI())
                            .execute()
                            .returnContent()
                            .asStream();
                }
			}
			// The body is buffered fully because it is read twice: once for parsing and once to
			// return as text.
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			IOUtils.copy(inputStream, outputStream);
			byte[] bytes = outputStream.toByteArray();

			Descriptor descriptor =
					externalWSMetadataConfigurationManager.generateDescriptor(new ByteArrayInputStream(bytes));

			// new String(bytes) decodes with the platform default charset, so the returned text
			// matches the bytes that were parsed only when the charsets agree.
			return new ContentDescriptor(descriptor, new String(bytes));

		}
		catch (ExternalWSConfigurationException e)
		{
			throw new WebApplicationException(e, Response.status(Status.INTERNAL_SERVER_ERROR)
					.entity(e.getLocalizedErrorInfo()).build());
		}
		catch (Throwable t)
		{
			LocalizedErrorInfo errorInfo = new LocalizedErrorInfo(t.getMessage(), "pb.server.error.unexpectedError",
				Collections.singletonMap("error", t.getMessage()));
			throw new WebApplicationException(t,
					Response.status(Status.INTERNAL_SERVER_ERROR).entity(errorInfo).build());
		}
		finally
		{
			// Closes the downloaded stream on every path; an IOException from close escapes
			// through the declared throws clause rather than through the error mapping.
			if (inputStream != null)
			{
				inputStream.close();
			}
		}
	}

	/**
	 * Same result as the GET variant, but the descriptor content is posted directly, so no
	 * download or credentials are involved.
	 */
	@POST @Path("/metadata/descriptor")
	@Consumes(MediaType.APPLICATION_OCTET_STREAM)
	@Produces(MediaType.APPLICATION_JSON)
	public ContentDescriptor readDescriptor(String contents)
	{
		try
		{
			Descriptor descriptor =
					externalWSMetadataConfigurationManager.generateDescriptor(new ByteArrayInputStream(contents.getBytes()));
			return new ContentDescriptor(descriptor, contents);

		}
		catch (ExternalWSConfigurationException e)
		{
			throw new WebApplicationException(e, Response.status(Status.INTERNAL_SERVER_ERROR)
					.entity(e.getLocalizedErrorInfo()).build());
		}
		catch (Throwable t)
		{
			LocalizedErrorInfo errorInfo = new LocalizedErrorInfo(t.getMessage(), "pb.server.error.unexpectedError",
				Collections.singletonMap("error", t.getMessage()));
			throw new WebApplicationException(t,
					Response.status(Status.INTERNAL_SERVER_ERROR).entity(errorInfo).build());
		}
	}

	/**
	 * Builds the stage interface for a definition without storing it, and uses the same generation
	 * step as preview.
	 */
	@POST @Path("/metadata/stageInterface") @Consumes(MediaType.APPLICATION_JSON) @Produces(MediaType.APPLICATION_JSON)
	public StageInterface createStageInterface(WebServiceInvokerDefinition definition)
	{
		try
		{
			return externalWSMetadataConfigurationManager.generateStageInterface(definition);
		}
		catch (ExternalWSConfigurationException e)
		{
			throw new WebApplicationException(e, Response.status(Status.INTERNAL_SERVER_ERROR)
					.entity(e.getLocalizedErrorInfo()).build());
		}
		catch (Throwable t)
		{
			LocalizedErrorInfo errorInfo = new LocalizedErrorInfo(t.getMessage(), "pb.server.error.unexpectedError",
				Collections.singletonMap("error", t.getMessage()));
			throw new WebApplicationException(t,
					Response.status(Status.INTERNAL_SERVER_ERROR).entity(errorInfo).build());
		}
	}

	@POST @Path("/metadata/mappers/schema") @Consumes(MediaType.APPLICATION_OCTET_STREAM)
	@Produces(MediaType.APPLICATION_JSON)
	public SchemaDescriptor<Mapper> createMappers(String contents)
	{
		try
		{
			// The single posted schema is wrapped in a one-element list because the manager
			// accepts several schema texts at once.
			return externalWSMetadataConfigurationManager.generateMappersFromSchema(Collections.singletonList(contents));
		}
		catch (ExternalWSConfigurationException e)
		{
			throw new WebApplicationException(e, Response.status(Status.INTERNAL_SERVER_ERROR)
					.entity(e.getLocalizedErrorInfo()).build());
		}
		catch (Throwable t)
		{
			LocalizedErrorInfo errorInfo = new LocalizedErrorInfo(t.getMessage(), "pb.server.error.unexpectedError",
				Collections.singletonMap("error", t.getMessage()));
			throw new WebApplicationException(t,
					Response.status(Status.INTERNAL_SERVER_ERROR).entity(errorInfo).build());
		}
	}

	@POST @Path("/metadata/parsers/schema") @Consumes(MediaType.APPLICATION_OCTET_STREAM)
	@Produces(MediaType.APPLICATION_JSON)
	public SchemaDescriptor<DataNodeParser> createParsers(String contents)
	{
		try
		{
			// The single posted schema is wrapped in a one-element list, as for mappers, before
			// the parsers are generated.
			return externalWSMetadataConfigurationManager.generateParsersFromSchema(Collections.singletonList(contents));
		}
		catch (ExternalWSConfigurationException e)
		{
			throw new WebApplicationException(e, Response.status(Status.INTERNAL_SERVER_ERROR)
					.entity(e.getLocalizedErrorInfo()).build());
		}
		catch (Throwable t)
		{
			LocalizedErrorInfo errorInfo = new LocalizedErrorInfo(t.getMessage(), "pb.server.error.unexpectedError",
				Collections.singletonMap("error", t.getMessage()));
			throw new WebApplicationException(t,
					Response.status(Status.INTERNAL_SERVER_ERROR).entity(errorInfo).build());
		}
	}

	@POST @Path("/metadata/mappers/sample") @Consumes(MediaType.APPLICATION_OCTET_STREAM)
	@Produces(MediaType.APPLICATION_JSON)
	public SchemaDescriptor<Mapper> createMappersFromSample(String contents)
	{
		try
		{
			// Builds mappers from a sample document rather than a schema, so the manager takes the
			// text directly without wrapping it in a list.
			return externalWSMetadataConfigurationManager.generateMappersFromSample(contents);
		}
		catch (ExternalWSConfigurationException e)
		{
			throw new WebApplicationException(e, Response.status(Status.INTERNAL_SERVER_ERROR)
					.entity(e.getLocalizedErrorInfo()).build());
		}
		catch (Throwable t)
		{
			LocalizedErrorInfo errorInfo = new LocalizedErrorInfo(t.getMessage(), "pb.server.error.unexpectedError",
				Collections.singletonMap("error", t.getMessage()));
			throw new WebApplicationException(t,
					Response.status(Status.INTERNAL_SERVER_ERROR).entity(errorInfo).build());
		}
	}

	@POST @Path("/metadata/parsers/sample") @Consumes(MediaType.APPLICATION_OCTET_STREAM) @Produces(MediaType.APPLICATION_JSON)
	public SchemaDescriptor<DataNodeParser> createParsersFromSample(String contents)
	{
		try
		{
			// Builds parsers from a sample document, taking the text directly like
			// createMappersFromSample.
			return externalWSMetadataConfigurationManager.generateParsersFromSample(contents);
		}
		catch (ExternalWSConfigurationException e)
		{
			throw new WebApplicationException(e, Response.status(Status.INTERNAL_SERVER_ERROR)
					.entity(e.getLocalizedErrorInfo()).build());
		}
		catch (Throwable t)
		{
			LocalizedErrorInfo errorInfo = new LocalizedErrorInfo(t.getMessage(), "pb.server.error.unexpectedError",
				Collections.singletonMap("error", t.getMessage()));
			throw new WebApplicationException(t,
					Response.status(Status.INTERNAL_SERVER_ERROR).entity(errorInfo).build());
		}
	}

	/**
	 * Updates each item in place through the ACL manager; the first ProductSecurityException stops
	 * the loop, leaving later items without permissions set.
	 */
	private void setPermissions(List<? extends Securable> securables) throws ProductSecurityException
	{
		for (Securable securable : securables)
		{
			productAclManager.setPermissions(securable);
		}
	}

    // Client used only when host verification is switched off by configuration
    private static CloseableHttpClient noSslHttpClient() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {

        // The trust strategy returns true for every certificate chain, so server certificates are
        // accepted without checking.
        final SSLContext sslContext = new SSLContextBuilder().loadTrustMaterial(null,
                (certificate, authType) -> true).build();

        // The https scheme pairs that context with NoopHostnameVerifier, so the host name is not
        // matched against the certificate, while http uses plain sockets; both schemes share one
        // pooling manager.
        return HttpClientBuilder.create().setSSLContext(
                sslContext).setConnectionManager(
                new PoolingHttpClientConnectionManager(
                        RegistryBuilder
                                .<ConnectionSocketFactory>create()
                                .register("http", PlainConnectionSocketFactory.INSTANCE)
                                .register("https", new SSLConnectionSocketFactory(sslContext,NoopHostnameVerifier.INSTANCE))
                                .build())).build();
    }
}
