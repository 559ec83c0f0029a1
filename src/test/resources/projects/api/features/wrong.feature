Feature: Wrong answers

  Scenario: Wrong status
    When I make a "GET" request to $Api::url(/fruit)
    Then Status code should be 404

  Scenario: Wrong body
    When I make a "DELETE" request to $Api::url(/echo)
    Then The body should be "nothing"

  Scenario: Wrong field
    When I make a "GET" request to $Api::url(/fruit)
    Then The body should be like {Fruit}
    And The field "name" should be set to "pear"

  Scenario: Unknown mime type
    Given I set the ContentType based on mimeType "text/nonsense"

  Scenario: Invalid object
    When I make a "GET" request to $Api::url(/rotten)
    Then The body should be like {Fruit}

  Scenario: A self-signed certificate is refused
    When I make a "GET" request to $Api::tls(/echo)
    Then Status code should be 200
