Feature: Proxied

  Scenario: A page through the browser proxy
    When I navigate to "http://automix.test/proxied"
    Then SecondPage.title text should be "Through the proxy"
