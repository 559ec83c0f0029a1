Feature: Proxied

  Scenario: A request through the proxy
    Given I set the ContentType based on mimeType "text/plain"
    When I make a "POST" request to http://automix.test/echo using
      """
      secret-body
      """
    Then Status code should be 200
