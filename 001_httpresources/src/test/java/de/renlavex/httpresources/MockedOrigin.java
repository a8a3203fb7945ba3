/*
 * Builds Mockito mocks of Apache HttpClient responses with a given status line, entity and
 * headers, which tests hand back from a mocked client's execute.
 */
package de.renlavex.httpresources;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.BDDMockito.given;
import static org.mockito.Mockito.mock;

/**
 * Builds the responses of a remote server for a mocked client, from the fixtures of
 * {@link HttpResourcesTest}.
 */
class MockedOrigin
{
  static CloseableHttpResponse response(StatusLine status, HttpEntity entity, Header... headers)
  {
    CloseableHttpResponse response = mock(CloseableHttpResponse.class);
    given(response.getStatusLine()).willReturn(status);
    given(response.getEntity()).willReturn(entity);
    // Names that are not passed get an empty array instead of Mockito's null; the loop's later,
    // more specific stubbings take precedence for the given names.
    given(response.getHeaders(anyString())).willReturn(new Header[0]);
    for (Header header : headers)
    {
      // Only the given names are stubbed, so getLastHeader returns null for any other name. If two
      // headers share a name, the later one wins here and in getHeaders.
      given(response.getLastHeader(header.getName())).willReturn(header);
      given(response.getHeaders(header.getName())).willReturn(new Header[] { header });
    }
    return response;
  }
}
